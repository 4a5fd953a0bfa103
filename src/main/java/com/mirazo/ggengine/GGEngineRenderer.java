package com.mirazo.ggengine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.Display;

import com.bigfishgames.bfglib.bfgGameReporting;
import com.bigfishgames.bfglib.bfgManager;
import com.bigfishgames.bfglib.bfgPurchase;
import com.bigfishgames.bfglib.bfgRating;
import com.bigfishgames.bfglib.bfgSettings;
import com.bigfishgames.bfglib.bfgSplash;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

///////////////////////////////////////////////////////////////////////////////////////////////
// GGEngineRenderer is the primary rendering class for the GG Engine.
//
// Notes:
// - Android's GLSurfaceView object handles calling the onSurfaceChanged, onSurfaceCreated,
//   and onDrawFrame update methods.
// - GGEngine needs a reference to the GLSurfaceView to handle various JNI callback calls.
///////////////////////////////////////////////////////////////////////////////////////////////

class GGEngineRenderer implements GLSurfaceView.Renderer
{
	//////////////////////////////////////////////
	// Class Members
	//////////////////////////////////////////////	
	
	private GGEngineGLSurfaceView mParentView;				// reference to parent view
	/**
	 * Seeded from the default display so that onSurfaceCreated has dimensions to pass on before
	 * onSurfaceChanged supplies the real surface size.
	 */
	private int mViewWidth;									// stored a view width (will update this when view is resized)
	private int mViewHeight;								// stores a view height (will update this when view is resized)
	public boolean mInitialized;							// flags whether we've initiallized the GGEngine
	boolean mOpenGLReset;									// flags whether OpenGLcontext has been reset
	/**
	 * Static, so one value is shared across renderer instances; it is cleared both here and
	 * whenever a surface is created.
	 */
	public static boolean mDestroyed;						// flags whether or not the activity is destroyed
	static boolean mAppClosed;
	static boolean mAdsActive;								// whether or not BigFishAds are shown
	static boolean mAdsPosition;							// where the ads are displayed
	private GGEngineAssetManager mAssetManager;				// reference to AssetManager
	private static Context mContext;
	public static double lastSecs, currSecs;				// storage for holding delta time
	private static boolean mFrameToggle;
	private static int sceneStackCount;
	
	////////////////////////////////////////////////

	//////////////////////////////////////////////
	// Native Calls
	//////////////////////////////////////////////
	
	public static native void GGEngineInit();				// starts GG Engine
	public static native void GGEngineInitOpenGL();			// talks to GG Engine about the surface changing
	public static native void GGEngineRender();				// render graphics
	public static native void GGEngineUpdate(float delta);	// advance the engine by the elapsed time
	public static native void GGEngineBackPressed();		// back pressed
	public static native void GGEngineRestoreSucceeded();	// in app purchase was restored 
	public static native void GGEngineRestoreTextures();	// reload textures after the context has been lost 
	public static native void GGEnginePause();				// pause
	public static native void GGEngineResume();				// resume
	public static native void GGEngineShutdown();			// shutdown	
	public static native void GGEngineSetLastSystemSeconds(float seconds);	// set the last system time (delta time)
	public static native void GGEngineSetCurrSystemSeconds(float seconds);	// set the current system time (delta time)
	public static native void nativeInit();
	public static native void GGEngineMainMenuPressed();
	public static native void GGEnginePurchaseSucceeded();	// in app purchase was made 
	
	/**
	 * The native methods above resolve against these libraries, so they must load before any of
	 * those methods is called. Loading the same library again from another class is ignored by the
	 * runtime.
	 */
	static
	{
		System.loadLibrary("webp");
		System.loadLibrary("mainOS");
	}

	////////////////////////////////////////////////	
	
	//////////////////////////////////////////////
	// Main Functions
	//////////////////////////////////////////////
	
	public GGEngineRenderer(GGEngineGLSurfaceView parentView, Context context)
	{	
		// set the pointer to the caller
		mContext = context;
		// mContext is static: every static callback below uses the context of the most recently
		// constructed renderer. Several of them cast it to Activity or GGEngineGameActivity, so it
		// must be one.
		mParentView = parentView;
		
		// init data
		mInitialized = false;
		mOpenGLReset = false;
		mDestroyed = false;
		mAppClosed = false;
		mAdsActive = false;
		mAdsPosition = false;
		lastSecs = currSecs = 0;
		mFrameToggle = true;
		sceneStackCount = 0;
		
		// get the view width and height
		Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
		mViewWidth = display.getWidth(); 
		mViewHeight = display.getHeight ();
	}
	
	/**
	 * Called on the GL thread each time a new surface and context are created, not only on first
	 * launch.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// make sure these go to the top
		nativeInit();
		
		// as a precaution for any code executed below,
		// the following resources must be defined,
		// set them here
		GGEngineGLSurfaceView.GGEngineScreenDimensions(0, 0, mViewWidth, mViewHeight);
		GGEngineGLSurfaceView.GGEngineViewDimensions(0, 0, mViewWidth, mViewHeight);
		
		// Engine and asset manager setup runs once per renderer. When the surface is recreated
		// later, only the GL state is rebuilt, because mInitialized is already true.
		if (mInitialized == false)
		{
			// create our asset manager
			createAssetManager();
			
			// Initialize GG Engine
			GGEngineInit();
		}	
		
		// Initialize opengl
		GGEngineInitOpenGL();
		
		// GG Engine has been initialized
		mInitialized = true;
		// A newly created surface means the activity is live again.
		mDestroyed = false;
	}

	/**
	 * The new size is pushed to the engine before the GL re-init, and textures are restored after
	 * it, so they are loaded into the freshly set up context.
	 */
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		// store the width and height 
		mViewWidth = width;
		mViewHeight = height;
		
		// redefine the screen dimensions & viewport size
		GGEngineGLSurfaceView.GGEngineScreenDimensions(0, 0, mViewWidth, mViewHeight);
		GGEngineGLSurfaceView.GGEngineViewDimensions(0, 0, mViewWidth, mViewHeight);
		
		// Initialize opengl
		GGEngineInitOpenGL();
		
		// restore OpengGL differences (e.g. textures) on surface change
		GGEngineRestoreTextures();
	}
	
	public void onDrawFrame(GL10 gl)
	{
		// The whole frame runs under the parent view's lock. Any other code that synchronizes on
		// the same view waits until input, update and render have all finished.
		synchronized(mParentView)
		{

			if (mInitialized == true)
			{
				// Textures are reloaded before input, update and render run, so this frame already
				// draws with the restored textures.
				if (mOpenGLReset == true)
				{
					GGEngineRestoreTextures();
					mOpenGLReset = false;
				}
				
				// Order matters: queued input is applied first, then time advances, then the
				// result is drawn.
				mParentView.executeInput();
	
				onUpdateFrame();
	
				GGEngineRender();		
			}
		}
    }
	
	public void createAssetManager()
	{
		mAssetManager = new GGEngineAssetManager(mContext);
	}

	/**
	 * Delta is in seconds. Example: uptime 12345 ms gives currSecs 12.345; with lastSecs 12.328
	 * the engine advances 0.017 s.
	 */
	public void onUpdateFrame()
    {
		// update delta time
		currSecs = SystemClock.uptimeMillis() * 0.001;
		// Both timestamps are sent before the update so the native side sees the same pair the
		// delta was computed from. The delta is taken in double, since a float of a day's uptime
		// holds seconds only to about 8 ms.
		GGEngineSetLastSystemSeconds((float)lastSecs);
		GGEngineSetCurrSystemSeconds((float)currSecs);
		GGEngineUpdate((float)(currSecs - lastSecs));
		lastSecs = currSecs;	
    }

	public void onBackPressed()
	{
		GGEngineBackPressed();
	}
	
	/**
	 * The flag is set before the activity is asked to close.
	 */
	public static void closeApp()
	{
		mAppClosed = true;
		((GGEngineGameActivity) mContext).closeApp();
	}
	
	/**
	 * The name is reduced to a flat file name: hyphens and spaces are dropped, and slashes become
	 * dots, because openFileOutput rejects path separators. Example: "save-1/slot 2" becomes
	 * "save1.slot2". MODE_PRIVATE replaces any existing file. Any exception returns
	 * false.
	 */
	public static boolean writeData(int saveNameLengthArg, byte[] saveNameArg, int saveDataLengthArg, byte[] saveDataArg)
	{
		boolean returnValue = false;
		String str = new String(saveNameArg);
		str = str.replace("-", "");
		str = str.replace(" ", "");
		str = str.replace("/", ".");
		str = str.replace("\\", ".");
		
		try (FileOutputStream saveGame = mContext.openFileOutput(str, Context.MODE_PRIVATE))
		{
			saveGame.write(saveDataArg, 0, saveDataLengthArg);
			saveGame.close();
			returnValue = true;
		}
		catch (Exception e)
		{
		}
		
		return returnValue;
	}

	/**
	 * Uses the same name mapping as writeData so that saves can be found again. At most
	 * saveDataLengthArg bytes go into the caller's buffer. A missing file or a failed read returns
	 * false.
	 */
	public static boolean readData(int saveNameLengthArg, byte[] saveNameArg, int saveDataLengthArg, byte[] saveDataArg)
	{
		boolean returnValue = false;
		String str = new String(saveNameArg);
		str = str.replace("-", "");
		str = str.replace(" ", "");
		str = str.replace("/", ".");
		str = str.replace("\\", ".");
		
		try (FileInputStream loadGame = mContext.openFileInput(str))
		{			
			if (loadGame != null)
			{	
				loadGame.read(saveDataArg, 0, saveDataLengthArg);
				loadGame.close();
				returnValue = true;
			}
		}
		catch (Exception e)
		{
			// couldn't read the file, report failure
		}
		
		return returnValue;
	}
	
	/**
	 * Same name mapping as writeData. Returns false when no such file exists.
	 */
	public static boolean removeFile(int nameLen, byte[] fileName)
	{
		boolean returnValue = false;
		String str = new String(fileName);
		str = str.replace("-", "");
		str = str.replace(" ", "");
		str = str.replace("/", ".");
		str = str.replace("\\", ".");

		try
		{
			// attempt to delete the file
			returnValue = mContext.deleteFile(str);
		}
		catch (Exception e)
		{
			// if we fail to delete the file, just continue as normal
		}

		return returnValue;
	}
	
	/**
	 * Called from the GL/native side; the keyboard is shown through the activity on the UI thread.
	 */
	public static void openKeyboard()
	{
		((GGEngineGameActivity) mContext).runOnUiThread(new Runnable() {
			@Override
		    public void run() {
				((GGEngineGameActivity)mContext).OpenKeyboard();
			}
		});
	}
	
	public static void closeKeyboard()
	{
		((GGEngineGameActivity) mContext).runOnUiThread(new Runnable() {
			@Override
		    public void run() {
				((GGEngineGameActivity)mContext).CloseKeyboard();
			}
		});
	}
	
	public static void toggleKeyboard()
	{
		((GGEngineGameActivity) mContext).runOnUiThread(new Runnable() {
			@Override
		    public void run() {
		((GGEngineGameActivity)mContext).ToggleKeyboard();
			}
		});
	}
	
	/**
	 * The flags change immediately on the calling thread, while the ads start later on the bfg
	 * queue, so the flags can lead the actual ad state.
	 */
	public static void bigFishAdStart(final boolean displayTop)
	{
		mAdsActive = true;
		mAdsPosition = displayTop;
		bfgManager.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
			
				// 1 = top, 2 = bottom
				if (displayTop == true)
				{
					bfgManager.startAds(1);
				}
				else
				{
					bfgManager.startAds(2);
				}
			}
		});
	}
	
	public static void bigFishAdStop()
	{
		mAdsActive = false;
		bfgManager.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				bfgManager.stopAds();
			}
		});
	}
	
	public static boolean bigFishAppPurchased()
	{
		boolean returnValue = false;

		// Google builds ask the billing service directly. Other stores rely on the bfg purchase
		// state, and only when bfg is enabled; otherwise the result is false.
		if (GGEngineBuildConfig.appStore() == GGEngineBuildConfig.StoreType.GOOGLE)
		{
			if (mContext != null)
			{
				final String ITEM_TYPE_INAPP = "inapp";
						
				final int RESULT_OK = 0;			
			
				// start querying Google Play for IAP items which are purchased
				try
				{
					// API version 3, in-app items only. A null continuation token requests the
					// first page of owned items.
					Bundle response = ((GGEngineGameActivity) mContext).mBillingService.getPurchases(3, GGEngineBuildConfig.getPackageName(), ITEM_TYPE_INAPP, null);
				
					// In this billing API a response code of 0 means success.
					int responseCode = response.getInt("RESPONSE_CODE");
					if (responseCode == RESULT_OK)
					{
						ArrayList<String> ownedSkus = response.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						if (ownedSkus != null)
						{
							if (ownedSkus.contains(GGEngineBuildConfig.getProductId()))
							{
								returnValue = true;
							}
						}
					}
				}
				catch (RemoteException e)
				{
					// A failed remote call reports the item as not purchased.
					e.printStackTrace();
				}
			}
		}
		else if (GGEngineBuildConfig.bfgEnabled())
		{
			returnValue = bfgPurchase.sharedInstance().isPurchased();
		}

		return returnValue;
	}
	
	public static boolean bigFishNewsLetterSent()
	{
		boolean returnValue = false;
		
		if (GGEngineBuildConfig.bfgEnabled())
		{
			returnValue = bfgSplash.getNewsletterSent();
		}
		
		return returnValue;
	}
	
	public static void bigFishSendNewsLetter()
	{
		bfgManager.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				bfgSplash.displayNewsletter((Activity) mContext);
			}
		});
	}
	
	public static void bigFishShowMoreGames()
	{
		bfgManager.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				bfgManager.sharedInstance().showMoreGames();
			}
		});
	}
	
	public static void bigFishSupport()
	{
		bfgManager.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				bfgManager.sharedInstance().showSupport();
			}
		});
	}
	
	public static void bigFishTerms()
	{
		bfgManager.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				bfgManager.sharedInstance().showTerms();
			}
		});
	}
	
	public static void bigFishPrivacyPolicy()
	{
		bfgManager.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				bfgManager.sharedInstance().showPrivacy();
			}
		});
	}
	
	public static void bigFishTellFriend(int gameNameArgLength, final byte[] gameNameArg)
	{
		bfgManager.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				String gameName = new String(gameNameArg);
				String link;
				
				// NOOK builds offer no link and return without opening the share chooser.
				if (GGEngineBuildConfig.appStore() == GGEngineBuildConfig.StoreType.AMAZON)
				{
					link = "http://www.amazon.com/gp/mas/dl/android?p=" + mContext.getPackageName();
				}
				else if (GGEngineBuildConfig.appStore() == GGEngineBuildConfig.StoreType.NOOK)
				{
					return;
				}
				else
				{
					link = "https://play.google.com/store/apps/details?id=" + mContext.getPackageName();
				}
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_EMAIL, "friend@email.com");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out " + gameName + " on your Android device!");
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey!\n\nI just played "
						+ gameName + " and thought you should check it out. It's a fantastic game from Big Fish Games!! Heres a link to get it for your Android device.\n\n"
						+ gameName + "\n" + link);
				sendIntent.setType("text/html");
				
				// mContext is an Activity, so the chooser can start without a new-task flag.
				mContext.startActivity(Intent.createChooser(sendIntent, "Tell A Friend"));
			}
		});
	}
	
	public static void bigFishSignificantEvent()
	{
		bfgManager.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				bfgRating.userDidSignificantEvent(true);
			}
		});
	}
	
	public static void bigFishInAppPurchase()
	{
		bfgManager.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				if (bfgManager.sharedInstance().checkForInternetConnection(false) == true)
				{
					bfgPurchase.sharedInstance().beginPurchase();
				}
			}
		});
	}
	
	public static void bigFishRestorePurchase()
	{			
		bfgManager.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				if (bfgManager.sharedInstance().checkForInternetConnection(false) == true)
				{
					bfgPurchase.sharedInstance().restorePurchase();
				}
			}
		});
	}
	
	public static void bigFishClearPurchase()
	{		
		// Clearing only happens in debug builds, by writing an empty value under the product's
		// purchase key.
		if (GGEngineBuildConfig.debug() == true)
		{
			bfgManager.postRunnable(new Runnable()
			{
				@Override
				public void run()
				{
					bfgSettings.set("PURCHASEKEY-" + GGEngineBuildConfig.getProductId(), "");
				}
			});
		}
	}

	/**
	 * Event names must match exactly; unknown events are dropped without notice. value is used
	 * only by the events that take a level, mini-game, achievement, pay-wall or button argument.
	 */
	public static void bigFishReport(final String event, final String value)
	{
		bfgManager.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				if (event.equals("MainMenuShown") == true)
				{
					bfgGameReporting.sharedInstance().logMainMenuShown();
				}
				else if (event.equals("RateMainMenuCanceled") == true)
				{
					bfgGameReporting.sharedInstance().logRateMainMenuCanceled();
				}
				else if (event.equals("OptionsShown") == true)
				{
					bfgGameReporting.sharedInstance().logOptionsShown();
				}
				else if (event.equals("PurchaseSuccessful") == true)
				{
					bfgGameReporting.sharedInstance().logPurchaseSuccessful();
				}
				else if (event.equals("PurchaseMainMenuShown") == true)
				{
					bfgGameReporting.sharedInstance().logPurchaseMainMenuShown();
				}
				else if (event.equals("PurchasePayWallShown") == true)
				{
					bfgGameReporting.sharedInstance().logPurchasePayWallShown(value);
				}
				else if (event.equals("LevelStart") == true)
				{
					bfgGameReporting.sharedInstance().logLevelStart(value);
				}
				else if (event.equals("LevelFinished") == true)
				{
					bfgGameReporting.sharedInstance().logLevelFinished(value);
				}
				else if (event.equals("MiniGameStart") == true)
				{
					bfgGameReporting.sharedInstance().logMiniGameStart(value);
				}
				else if (event.equals("MiniGameSkipped") == true)
				{
					bfgGameReporting.sharedInstance().logMiniGameSkipped(value);
				}
				else if (event.equals("MiniGameFinished") == true)
				{
					bfgGameReporting.sharedInstance().logMiniGameFinished(value);
				}
				else if (event.equals("AchievementEarned") == true)
				{
					bfgGameReporting.sharedInstance().logAchievementEarned(value);
				}
				else if (event.equals("TellAFriendTapped") == true)
				{
					bfgGameReporting.sharedInstance().logTellAFriendTapped();
				}
				else if (event.equals("GameCompleted") == true)
				{
					bfgGameReporting.sharedInstance().logGameCompleted();
				}
				else if (event.equals("IAPButtonTapped") == true)
				{
					// 0 = buy, 1 = restore, 2 = later, 3 = close
					if (value.equals("Buy") == true)
					{
						bfgGameReporting.sharedInstance().logIAPButtonTapped(0);
					}
					else if (value.equals("Restore") == true)
					{
						bfgGameReporting.sharedInstance().logIAPButtonTapped(1);
					}
					else if (value.equals("Later") == true)
					{
						bfgGameReporting.sharedInstance().logIAPButtonTapped(2);
					}
					else if (value.equals("Close") == true)
					{
						bfgGameReporting.sharedInstance().logIAPButtonTapped(3);
					}
				}		
			}
		});
	}

	public static void bigFishRateGamePrompt()
	{
		bfgManager.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				bfgRating.mainMenuRateApp();
			}
		});
	}
}
