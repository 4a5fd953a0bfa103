package com.mirazo.ggengine;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

/**
 * Tells the engine where its assets are: the folder that holds the main expansion file.
 */
public class GGEngineAssetManager
{
	public GGEngineAssetManager(Context context)
	{
		GGEngineGLSurfaceView.GGEngineAssetDirectory(Helpers.getSaveFilePath(context));
	}
}
