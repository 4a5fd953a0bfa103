/*
 * Runs the expansion-file download on a background thread while the UI thread shows progress and
 * waits for Cancel or Back. onCreate checks storage, sets up the layout, works out the target file
 * and starts the thread. download streams the response body to disk and posts the running byte
 * count through showStatus. Every result goes through finishWithResult, and its flag mStopped,
 * shared by both threads, lets only the first result through and stops the copy loop.
 */
package com.mirazo.ggengine.assetdownloader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.mirazo.ggengine.GGEngineBuildConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the main expansion file from the address in the build's settings into Helpers'
 * save-file folder, and answers GGEngineGameActivity with RESULT_OK and the extra
 * "downloaderResult": storageAccessFailed, downloadComplete, downloadCanceled or
 * backButtonPressed. A failed download is shown and leaves Cancel to the user.
 */
public class GGEngineDownloaderActivity extends Activity
{
	private TextView mStatus;
	/**
	 * Volatile because the download thread reads it between chunks while the UI thread sets it;
	 * once true it stays true for this instance.
	 */
	private volatile boolean mStopped;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		// Checked before setContentView, so without mounted storage the screen never shows and no
		// download starts.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			finishWithResult("storageAccessFailed");
			return;
		}

		// The layout and view ids are looked up by name at run time, as in GGEngineSplashActivity.
		setContentView(getResources().getIdentifier("downloader_layout", "layout", getPackageName()));
		mStatus = findViewById(getResources().getIdentifier("downloaderStatus", "id", getPackageName()));
		findViewById(getResources().getIdentifier("cancelButton", "id", getPackageName())).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finishWithResult("downloadCanceled");
			}
		});

		// Stays 0 if the package can't be looked up, and the file name is then built for version
		// 0.
		int versionCode = 0;
		try
		{
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		// The main expansion file's name for this version code, inside Helpers' save-file folder;
		// GameTestBase.mainFile gives the same path for the test package.
		final File target = new File(Helpers.getSaveFilePath(this), Helpers.getExpansionAPKFileName(this, true, versionCode));
		new Thread(new Runnable()
		{
			public void run()
			{
				download(target);
			}
		}).start();
	}

	@Override
	public void onBackPressed()
	{
		finishWithResult("backButtonPressed");
	}

	private void download(File target)
	{
		try
		{
			// The folder may not exist yet, and FileOutputStream can't create it.
			target.getParentFile().mkdirs();
			HttpURLConnection connection = (HttpURLConnection) new URL(GGEngineBuildConfig.getExpansionUrl()).openConnection();
			// Checked before reading, so a 404 becomes the IOException "HTTP 404", which the catch
			// shows as "Download failed: HTTP 404".
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(target))
			{
				byte[] buffer = new byte[64 * 1024];
				long total = 0;
				int count;
				// Stops at end of stream, or after the current chunk once a result has been given;
				// a 20-byte body read in one chunk shows "20 bytes".
				while (!mStopped && (count = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, count);
					total += count;
					showStatus(total + " bytes");
				}
			}
			// After Cancel or Back the partial file stays and no second result is sent.
			if (!mStopped)
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						finishWithResult("downloadComplete");
					}
				});
			}
		}
		catch (Exception e)
		{
			// No result is set here, so the activity stays open with this message until the user
			// presses Cancel or Back.
			showStatus("Download failed: " + e.getMessage());
		}
	}

	private void showStatus(final String text)
	{
		// Views may only be touched on the UI thread, and this is called from the download thread.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				mStatus.setText(text);
			}
		});
	}

	private void finishWithResult(String result)
	{
		// Blocks a second result, for example Cancel pressed while the completion is already
		// queued.
		if (mStopped)
		{
			return;
		}
		mStopped = true;
		Intent data = new Intent();
		data.putExtra("downloaderResult", result);
		setResult(RESULT_OK, data);
		finish();
	}
}
