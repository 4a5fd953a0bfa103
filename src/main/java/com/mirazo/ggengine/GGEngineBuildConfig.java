package com.mirazo.ggengine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The build's settings, read by Init from the manifest's application meta-data: the store, whether
 * the Big Fish library is used, the in-app product and where the asset downloader fetches the main
 * expansion file. debug() is true for a debuggable build.
 */
public class GGEngineBuildConfig
{
	public enum StoreType { GOOGLE, AMAZON, NOOK }

	private static StoreType mAppStore = StoreType.GOOGLE;
	private static boolean mBfgEnabled;
	private static boolean mDebug;
	private static String mPackageName;
	private static String mProductId;
	private static String mExpansionUrl;

	public void Init(Context context)
	{
		mPackageName = context.getPackageName();
		try
		{
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(mPackageName, PackageManager.GET_META_DATA);
			Bundle settings = info.metaData;
			mAppStore = StoreType.valueOf(settings.getString("ggengine.appStore"));
			mBfgEnabled = settings.getBoolean("ggengine.bfgEnabled");
			mProductId = settings.getString("ggengine.productId");
			mExpansionUrl = settings.getString("ggengine.expansionUrl");
			mDebug = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	public static boolean bfgEnabled()
	{
		return mBfgEnabled;
	}

	public static StoreType appStore()
	{
		return mAppStore;
	}

	public static String getPackageName()
	{
		return mPackageName;
	}

	public static String getProductId()
	{
		return mProductId;
	}

	public static String getExpansionUrl()
	{
		return mExpansionUrl;
	}

	public static boolean debug()
	{
		return mDebug;
	}
}
