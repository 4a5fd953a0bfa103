/*
 * Hosts the game engine's GL surface on Android and drives it through the activity lifecycle,
 * keyboard input and in-app purchases. Startup either goes through the bfg library, whose
 * branding-complete notification calls activateNativeCode, or through a splash activity whose
 * result comes back to onActivityResult. activateNativeCode checks the expansion file and either
 * installs the GL view plus a hidden text field, or launches the downloader, whose result returns
 * to the same request-code-0 branch. Pause stops the renderer and any active ad, and resume
 * restarts them, deferred until window focus returns when focus was lost. Static fields hold the
 * latest instance, busy dialog and text field so that static methods can reach them.
 */
package com.mirazo.ggengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.vending.billing.IInAppBillingService;
import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgGameReporting;
import com.bigfishgames.bfglib.bfgManager;
import com.bigfishgames.bfglib.bfgPurchase;
import com.bigfishgames.bfglib.bfgUtils;
import com.google.android.vending.expansion.downloader.Helpers;
import com.mirazo.ggengine.GGEngineBuildConfig.StoreType;
import com.mirazo.ggengine.assetdownloader.GGEngineDownloaderActivity;

import java.util.Locale;

public class GGEngineGameActivity extends Activity {
    /**
     * Holds the billing binder while connected; only mServiceConn's callbacks set it, and they
     * clear it to null on disconnect.
     */
    public IInAppBillingService mBillingService;
    /**
     * Created only for the GOOGLE store; onDestroy unbinds only when this is non-null.
     */
    public ServiceConnection mServiceConn;
    
    /**
     * Recreated in every onCreate, so the static show and hide methods act on the dialog of the
     * most recently created activity.
     */
    private static ProgressDialog mBusyAnim;
    
    /**
     * Set in onCreate so that static methods such as clearKeyboard can reach the latest activity's
     * UI thread.
     */
    private static GGEngineGameActivity mInstance;
    
    private boolean mBrandingFinished;
    
    /**
     * Created in onCreate but attached as content only in activateNativeCode; most callers check
     * both this view and its mRenderer for null before using it.
     */
    private GGEngineGLSurfaceView mGLView;

    /**
     * Null until activateNativeCode runs; the key handlers check for null before sending delete
     * here.
     */
    private static KeyboardInput mKeyboardInput;

    private boolean mKeyboardOpen;
    
    private native void nativeInit();

    //Loading libraries
	static {
		// Runs once when the class is initialised, loading the two libraries in this order before
		// nativeInit can be called.
		System.loadLibrary("webp");
        System.loadLibrary("mainOS");
        
        
    }
 
    public GGEngineGameActivity()
    {
        Log.d("test","test- onconstruct");
        mGLView = null;

        // The flag is static, so every construction resets it for all readers.
        mConstructed = false;

    }
    public static boolean mConstructed;

    /**
     * True after onPause or after the window loses focus; onResume copies it into mToBeResumed.
     */
    public boolean mLostFocus;

    /**
     * Marks a resume that onResume skipped; onWindowFocusChanged completes it once focus returns,
     * then clears it.
     */
    public boolean mToBeResumed;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("test","test- oncreate");
        super.onCreate(savedInstanceState);
        
        // Initialised with this context before the static GGEngineBuildConfig queries below are
        // made.
        GGEngineBuildConfig config = new GGEngineBuildConfig();
        config.Init(this);
        mInstance = this;
        mBrandingFinished = false;
        nativeInit();
        
        // Non-cancelable, so only hideBusyAnim removes it once shown.
        mBusyAnim = new ProgressDialog(this);
        mBusyAnim.setMessage("Loading...");
        mBusyAnim.setCancelable(false);
        
        // Landscape is locked, but the sensor may flip between the two landscape directions.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        
        //Create GLSurfaceview
        mGLView = new GGEngineGLSurfaceView(this);
        
        // With bfg enabled, native activation happens either right away (library already
        // initialised) or later via the branding-complete notification; without bfg it waits for
        // the splash activity's result.
        if(GGEngineBuildConfig.bfgEnabled()) {
            if (!bfgManager.isInitialized()) {
                Log.d("test","test- bfg initialized");
                bfgManager.initializeWithActivity(this, savedInstanceState);
            }
            else {
                activateNativeCode();
            }
            
            bfgManager.activityCreated(this);
            
            // Each registration pairs a notification name with the name of a public handler method
            // below, so the strings must match those method names exactly.
            NSNotificationCenter.defaultCenter().addObserver(this, "bfgColdStart", "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "bfgWarmStart", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "bfgMainMenu", "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "bfgBrandingComplete", "BFGBRANDING_NOTIFICATION_COMPLETED", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "bigFishGotUserId", "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "bigFishPurchaseProductInfo", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "bigFishPurchaseAskUser", "NOTIFICATION_PURCHASE_ASKUSER", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "bigFishPurchaseSucceeded", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "bigFishPurchaseFailed", "NOTIFICATION_PURCHASE_FAILED", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "bigFishRestoreSucceeded", "NOTIFICATION_RESTORE_SUCCEEDED", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "bigFishRestoreFailed", "NOTIFICATION_RESTORE_FAILED", null);
            // Set up once here; onStart starts using the service, onPause stops it and onResume
            // resumes it.
            bfgPurchase.sharedInstance().setupService(this);
            
        } else {
            // Request code 0 is shared with the downloader, so both results go through the same
            // branch of onActivityResult.
            Intent splashActivity = new Intent(this, GGEngineSplashActivity.class); 
            startActivityForResult(splashActivity, 0);
        }
        
        if(GGEngineBuildConfig.appStore() == StoreType.GOOGLE) {
	        mServiceConn = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName name) {
					mBillingService = null;
				}
			
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					mBillingService = IInAppBillingService.Stub.asInterface(service);
				}
	        };
	    
	        // The explicit package is needed because Android rejects implicit service intents on
	        // recent versions. The connection arrives asynchronously, so mBillingService stays
	        // null until onServiceConnected runs.
	        bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE);
        }  
    }
    
    @Override
    protected void onStart() {
        Log.d("test","test- onstart");
        super.onStart();
        
        if(GGEngineBuildConfig.bfgEnabled()) {
            // A failure only shows the error dialog; the game keeps running without purchases.
            if (!bfgPurchase.sharedInstance().startUsingService()) {
                createErrorDialog("Can't connect to Market",
                    "This app cannot connect to Market. Your version of Market may be out " +
                    "of date. You can continue to use this app but you won't be " +
                    "able to make purchases.").show();
            }
        }
    }
    
    @Override
    protected void onStop() {
        Log.d("test","test- onstop");
        super.onStop();
    }
    
    @Override
    protected void onPause() {
        Log.d("test","test- onpause");
        // Stops the purchase service here, to be resumed in onResume.
        if(GGEngineBuildConfig.bfgEnabled()) {
            bfgPurchase.sharedInstance().stopUsingService();
            bfgManager.pause(this.getClass());
        }

        // Marks focus as lost so the next onResume defers the GL resume to onWindowFocusChanged,
        // and hides the soft keyboard before pausing.
        mLostFocus = true;
        CloseKeyboard();
        if(mGLView != null && mGLView.mRenderer != null) {
            // bigFishAdStop may clear mAdsActive, so it is set again afterwards. That way the resume
            // knows to restart the ad.
            if(GGEngineRenderer.mAdsActive == true) {
            	//Track if an ad was active
            	GGEngineRenderer.bigFishAdStop();
            	GGEngineRenderer.mAdsActive = true;
            }
            // The engine pauses before GLSurfaceView.onPause stops the render thread; both resume
            // paths run these two calls in the reverse order.
            mGLView.GGEnginePause();
            mGLView.onPause();
        }    
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("test","test- onresume");
        if(GGEngineBuildConfig.bfgEnabled()) {
            bfgManager.resume(this.getClass());
            bfgPurchase.sharedInstance().resumeUsingService();
        }
        
        // Example: onPause always sets mLostFocus, so a plain pause then resume sets mToBeResumed
        // and skips the restart here. The restart happens only if a focus gain arrived between
        // pause and resume; otherwise it waits for onWindowFocusChanged(true).
        mToBeResumed = mLostFocus;
        if(!mLostFocus){
            if(mGLView != null && mGLView.mRenderer != null) {
            	if(GGEngineRenderer.mAdsActive == true) {
            		GGEngineRenderer.bigFishAdStart(GGEngineRenderer.mAdsPosition);
            	}
                mGLView.onResume();
                mGLView.GGEngineResume();
            }
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
       super.onWindowFocusChanged(hasFocus);
       // Keeps mLostFocus in step with the window so the next onResume can tell whether to defer.
       mLostFocus = !hasFocus;

       // Clearing mToBeResumed first means repeated focus gains restart the engine and any ad only
       // once per deferred resume.
       if(mToBeResumed && hasFocus)
       {
           mToBeResumed = false;
           if(GGEngineRenderer.mAdsActive == true) {
               GGEngineRenderer.bigFishAdStart(GGEngineRenderer.mAdsPosition);
           }
           mGLView.onResume();
           mGLView.GGEngineResume();
       }
    }

    @Override
    protected void onDestroy() {
        Log.d("test","test- destroy");
        
        if(mGLView != null && mGLView.mRenderer != null) {
            // Shuts the engine down, unbinds billing and destroys the bfg state before
            // super.onDestroy.
            mGLView.GGEngineShutdown();
        }
        if(mServiceConn != null) {
	        unbindService(mServiceConn);
        }
        if(GGEngineBuildConfig.bfgEnabled()) {
        	bfgManager.destroy();
        }
	    super.onDestroy();
    }
    
    @Override
    public void onBackPressed()
    {
        if(mGLView != null && mGLView.mRenderer != null) {
            // super.onBackPressed is never called, so the back key alone never finishes the
            // activity; the engine decides what back does.
            mGLView.onBackPressed();
        }
	}
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning false here keeps volume keys from reaching this activity's key handlers and
        // the engine.
        if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
          return false;
        }
       return super.dispatchKeyEvent(event);
    }

    @Override
      public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Delete goes to the hidden text field so the deletion happens there, and the field's
        // watcher then resyncs the engine.
        if(mKeyboardInput != null && keyCode == KeyEvent.KEYCODE_DEL) {
          mKeyboardInput.dispatchKeyEvent(event);
        } else {
          // Back goes to onBackPressed and is then still offered to the engine by the branch
          // below.
          if(keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
          }
          // Enter only closes the soft keyboard and is consumed; Menu is consumed too without
          // reaching the engine.
          if(keyCode == KeyEvent.KEYCODE_ENTER) {
            CloseKeyboard();
          }
          else if(keyCode != KeyEvent.KEYCODE_MENU && !(mGLView != null && mGLView.mRenderer != null && mGLView.onKeyDown(keyCode,event)))
          {
            return super.onKeyDown(keyCode, event);
          }
        }
        return true;
      }
    
      @Override
      public boolean onKeyUp(int keyCode, KeyEvent event) {
        
        // Enter is consumed on key up as well; every other key goes to the engine first and falls
        // back to the default handling if the engine does not take it.
        if(mKeyboardInput != null && keyCode == KeyEvent.KEYCODE_DEL) {
          mKeyboardInput.dispatchKeyEvent(event);
        }
        else if(keyCode != KeyEvent.KEYCODE_ENTER && !(mGLView != null && mGLView.mRenderer != null && mGLView.onKeyUp(keyCode,event)))
        {
          return super.onKeyUp(keyCode, event);
        }
        return true;
      }
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle b) {
        Dialog dlg;
        // Ids: 1 market connection failure, 2 billing unavailable (shown on purchase failure), 3
        // validation failure, 4 purchase confirmation, 5 purchase complete, 8 and 9 restore
        // result. Any other id yields no dialog. The restore dialogs use the error builder, so
        // they also get a Learn more button.
        switch (id) {
        case 1:
            dlg = createErrorDialog( "Can't connect to Market", 
                "This app cannot connect to Market. Your version of Market may be out " +
                "of date. You can continue to use this app but you won't be " +
                "able to make purchases.");
            break;
        case 2:
            dlg = createErrorDialog("Can't make purchases", 
                "The Market billing service is not available at this time. " + 
                " You can continue to use this app but you won't be " +
                "able to make purchases.");
            break;
        case 3:
            dlg = createErrorDialog("Validation Failed!", "");
            break;
        case 4:
            dlg = createPurchaseConfirmationDialog();
            break;
        case 5:
            dlg = createMessageDialog("Purchase Complete", "Purchase completed successfully.");
            break;
        case 8:
            dlg = createErrorDialog("Restore Succeeded", "Your purchase has been successfully restored.");
            break;
        case 9:
            dlg = createErrorDialog("Restore Failed", "Unable to restore purchase.");
            break;
        default:
            dlg = null;
            break;
        }
        return dlg;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       // Returning false means no options menu is ever shown.
       return false;
    }
    
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
     }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only RESULT_OK is handled; any other result code leaves things as they are.
        if (requestCode == 0) {
            switch (resultCode) {
              case Activity.RESULT_OK:
              {
                  // A splash result carries no extra and activates directly. Downloader results
                  // finish the activity on storage failure, cancel or back; completion or any
                  // unknown value activates. Activation re-checks the expansion file, so with the
                  // file still missing it launches the downloader again.
                  if(data.hasExtra("downloaderResult")) {
                      Bundle extras = data.getExtras();
                      String result = (String) extras.get("downloaderResult");
                      if(result.compareTo("storageAccessFailed") == 0) {
                          this.finish();
                      } else if(result.compareTo("downloadCanceled") == 0) {
                          this.finish();
                      } else if(result.compareTo("downloadComplete") == 0) {
                          activateNativeCode();
                      } else if(result.compareTo("backButtonPressed") == 0) {
                          this.finish();
                      } else {
                          activateNativeCode();
                      }
                  } else {
                      activateNativeCode();
                  }
                break;
              }
            }
            
        }
        
    }
    
    public void closeApp() {
        if(GGEngineBuildConfig.bfgEnabled()) {
        	// With bfg the library closes all of its activities; otherwise only this one is
        	// finished.
        	bfgManager.closeAllActivities();
        } else {
        	finish();
        }
    }
    
    public static void clearKeyboard() {
        // Posts to the latest activity's UI thread. Clearing fires the field's watcher, so a field
        // holding 4 characters sends 4 delete key pairs to the engine and retypes nothing.
        GGEngineGameActivity.mInstance.runOnUiThread(new Runnable() {
            public void run() {
              GGEngineGameActivity.mKeyboardInput.getText().clear();
            }
        });
    }
    
    public void OpenKeyboard() {
      // The field is made visible briefly because a hidden view cannot take focus. The synthetic
      // tap at 0,0 lets the text field bring up the soft keyboard, and the caret is moved to the
      // end before the field is hidden again.
      mKeyboardInput.setVisibility(View.VISIBLE);
      if(mGLView != null && mGLView.mRenderer != null) {
          // The GL view takes focus first, then the text field takes it, so focus ends on the
          // field.
          mGLView.requestFocus();  
      }
      mKeyboardInput.requestFocus();
      mKeyboardInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),MotionEvent.ACTION_DOWN, 0, 0, 0));
      mKeyboardInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),MotionEvent.ACTION_UP, 0, 0, 0));
      mKeyboardInput.setSelection(mKeyboardInput.getText().length());
      mKeyboardInput.setVisibility(View.INVISIBLE);
    }
    
    public void CloseKeyboard() {
        if(mKeyboardInput != null) {
          // Uses the field's window token, so this only hides the keyboard once the field is
          // attached.
          InputMethodManager mgr = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
          mgr.hideSoftInputFromWindow(mKeyboardInput.getWindowToken(), 0);
        }
    }
    
    public void ToggleKeyboard() {
        OpenKeyboard();
    }
    
    private Dialog createPurchaseConfirmationDialog() {
        // Get the app's display name
        String appName = bfgUtils.getAppDisplayName();
        
        // The title of the dialog is the word "Purchase" followed by the display name of the app
        // ie. "Purchase Angry Frogs".
        String dialogTitle = String.format("Purchase %s?", appName);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setTitle(dialogTitle)
            .setIcon(android.R.drawable.stat_sys_warning)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    bfgPurchase purchaser = bfgPurchase.sharedInstance();
                    // On GOOGLE the renderer is then polled: one check right away, then a repost
                    // every 2000 ms while count is at most 60, so 61 reposts, roughly 122 seconds,
                    // before it stops without a message. Success notifies the view and logs the
                    // purchase once; polling also stops if the renderer is gone.
                    purchaser.completePurchase(GGEngineBuildConfig.getProductId());
                    if(GGEngineBuildConfig.appStore() == StoreType.GOOGLE) {
	                    Runnable purchaseCheckRunnable = new Runnable() {
	                        int count = 0;
	                        public void run() {
						        if(mGLView != null && mGLView.mRenderer != null) {
	                        		if(GGEngineRenderer.bigFishAppPurchased() == true) {
	                        			mGLView.onPurchaseSucceeded();
	                        			bfgGameReporting.sharedInstance().logPurchaseSuccessful();
	                        		}
	                        		else {
	                        			if(count <= 60) {
	                        				count++;
	                        				bfgManager.postDelayed(this, 2000);
	                        			}
	                        		}
	                        	}
	                        }
	                    };
	                    bfgManager.post(purchaseCheckRunnable);
                    }
                }
            })
            .setNegativeButton(android.R.string.no, null);
        // The negative button has no listener, so it just dismisses the dialog.
        return builder.create();
    }
    
    /**
     * Example: with default locale en_US, %lang% becomes en and %region% becomes us; a locale with
     * no country turns %region% into an empty string.
     */
    private String replaceLanguageAndRegion(String str) {
        // Substitute language and or region if present in string
        if (str.contains("%lang%") || str.contains("%region%")) {
            Locale locale = Locale.getDefault();
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }
    
    private Dialog createMessageDialog(String msgTitle, String msgMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder
            .setTitle(msgTitle)
            .setIcon(android.R.drawable.stat_sys_warning)
            .setMessage(msgMessage)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
    
    private Dialog createErrorDialog(String errorTitle, String errorMessage) {
        // The fixed help address contains neither placeholder, so the substitution returns it
        // unchanged.
        String learnMoreUrl = replaceLanguageAndRegion("http://www.amazon.com/gp/help/customer/" +
            "display.html?nodeId=200729730");
        // Final so the Learn more listener can capture it and open it with ACTION_VIEW.
        final Uri learnMoreUri = Uri.parse(learnMoreUrl);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(errorTitle)
            .setIcon(android.R.drawable.stat_sys_warning)
            .setMessage(errorMessage)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton("Learn more", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, learnMoreUri);
                startActivity(intent);
            }
        });
        return builder.create();
    }
    
    private void activateNativeCode() {
        
    	// With the expansion file present, the GL view becomes the content; otherwise the
    	// downloader starts with request code 0, and its result can call this method again.
    	if(assetFilesDelivered())
        {
        	// A view that still has a parent cannot be set as content, so on a repeated activation
        	// it is detached first.
        	ViewGroup vg = (ViewGroup)(mGLView.getParent());
            if(vg != null) {
            	vg.removeView(mGLView);
            }
        	setContentView(mGLView);
            
            // Each activation builds a new field that replaces the static one, laid over the GL
            // view at wrap-content size.
            mKeyboardInput = new KeyboardInput(this);
            addContentView(mKeyboardInput, new ViewGroup.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT));
        }
        else
        {
            Intent downloaderActivity = new Intent(this, GGEngineDownloaderActivity.class); 
            startActivityForResult(downloaderActivity, 0);
        }
    }

    public static void showBusyAnim()
    {
    	// Posts through bfgManager rather than touching the dialog on the caller's thread.
    	bfgManager.postRunnable(new Runnable() 
        {
            public void run() 
            {
            	mBusyAnim.show();
            }
        });

    }
    
    public static void hideBusyAnim()
    {
    	bfgManager.postRunnable(new Runnable() 
        {
            public void run() 
            {
            	// hide rather than dismiss keeps the same dialog ready for the next showBusyAnim.
            	mBusyAnim.hide();
            }
        });
    }
    public boolean assetFilesDelivered()
    {
        // Starts true, so the AMAZON store always passes. Other stores require the main expansion
        // file for this version code.
        boolean result = true;
        
        int mainVersionCode = 0;
        
        if(GGEngineBuildConfig.appStore() != StoreType.AMAZON) {
            try
            {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // If the package lookup fails, the version code stays 0 and the expected file name
                // is built from 0.
                mainVersionCode = packageInfo.versionCode;
            } 
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
            String mainFileName = Helpers.getExpansionAPKFileName(this, true,  mainVersionCode);
            long mainFileSize = 286690182L;
            // The file must exist with exactly this byte size; passing false keeps a file of the
            // wrong size on disk, and the check just fails.
            if(!Helpers.doesFileExist(this, mainFileName,  mainFileSize, false)) {
                result = false;
            }
        }
       
        
        
        return result;
    }

    public void bfgColdStart(NSNotification aNotification)
    {   
        // Starting branding leads to the branding-complete notification, which is what activates
        // native code on a cold start.
        bfgManager.sharedInstance().startBranding();
        Log.d("test","test- coldstart");
    }
    
    public void bfgWarmStart(NSNotification aNotification)
    {
        Log.d("test","test- warmstart");
    }

    public void bfgMainMenu(NSNotification aNotification)
    {
    	mGLView.onMainMenuPressed();
    }
    
    public void bfgBrandingComplete(NSNotification aNotification)
    {
        mBrandingFinished = true;
        // Activation runs here each time branding completes; if the expansion file is missing, the
        // downloader starts instead.
        activateNativeCode();
    }

    public void bigFishGotUserId(NSNotification aNotification)
    {
    	if(GGEngineBuildConfig.debug())
            Log.d("test","test-bigFishGotUserId");
    }

    public void bigFishPurchaseProductInfo(NSNotification aNotification)
    {
    	if(GGEngineBuildConfig.debug())
            Log.d("test","test-bigFishPurchaseProductInfo");
    }

    public void bigFishPurchaseAskUser(NSNotification aNotification)
    {
        // Dialog 4 is the purchase confirmation from createPurchaseConfirmationDialog, shown
        // through a posted runnable.
        final Bundle b = new Bundle();
        b.putString("CONFIRM_PURCHASE_PRODUCT_ID", GGEngineBuildConfig.getProductId());
        bfgManager.postRunnable(new Runnable() 
        {
            public void run() 
            {
                // Purchase confirmation dialog
                showDialog(4, b);
            }
        });
    }

    public void bigFishPurchaseSucceeded(NSNotification aNotification)
    {
        if(GGEngineBuildConfig.debug())
            Log.d("test","test-bigFishPurchaseSucceeded");
        final Bundle b = new Bundle();
        b.putString("CONFIRM_PURCHASE_PRODUCT_ID", GGEngineBuildConfig.getProductId());
        bfgManager.postRunnable(new Runnable() 
        {
            public void run() 
            {
                // Purchase complete dialog
                showDialog(5, b);
            }
        });
        // The view is told about the purchase right away, while the completion dialog is only
        // posted, so the engine does not wait on the dialog.
        mGLView.onPurchaseSucceeded();
    }

    public void bigFishPurchaseFailed(NSNotification aNotification)
    {
    	if(GGEngineBuildConfig.debug())
            Log.d("test","test-bigFishPurchaseFailed");
        // Every purchase failure shows dialog 2, the billing-unavailable message.
        bfgManager.postRunnable(new Runnable() 
        {
          public void run() 
          {
                // Purchase error dialog
                showDialog(2);
            }
        });
    }

    public void bigFishRestoreSucceeded(NSNotification aNotification)
    {
    	if(GGEngineBuildConfig.debug())
            Log.d("test","test-bigFishRestoreSucceeded");
        // Restore success reaches the engine only when the renderer exists; restore failure below
        // only logs.
        if(mGLView != null && mGLView.mRenderer != null) {
            mGLView.onRestoreSucceeded();
        }
    }

    public void bigFishRestoreFailed(NSNotification aNotification)
    {
    	if(GGEngineBuildConfig.debug())
            Log.d("test","test-bigFishRestoreFailed");
    }
    
    /**
     * A hidden text field that captures soft-keyboard typing and mirrors its whole contents into
     * the engine. On each change the engine first gets one delete per old character, then the new
     * text retyped. Example: with ab in the field, typing c sends 2 deletes, then a, b and c.
     */
    private class KeyboardInput extends EditText
    {
      private TextWatcher mTextWatcher;

      /**
       * Written in beforeTextChanged and read in onTextChanged, so it holds the length from just
       * before the current edit.
       */
      private int mSizeBeforeChange = 0;
      
      public KeyboardInput(Context context) 
      {
        super(context);
        mTextWatcher = new TextWatcher()
        {
          public void afterTextChanged(Editable s)
          {
            
          }
          public void beforeTextChanged(CharSequence s, int start, int count, int after)
          {
            mSizeBeforeChange = getText().length();
          }
          public void	onTextChanged(CharSequence s, int start, int before, int count)
          {
            // updateText removes this watcher while it rewrites the field, so its own edits do not
            // call back here.
            updateText(s.toString(),mSizeBeforeChange);
          }
        };
        this.addTextChangedListener(mTextWatcher);
        InputFilter filter = new InputFilter() 
        { 
          public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
          { 
              // Only letters and spaces get in, and a chunk with any other character is dropped
              // whole: pasting ab1 inserts nothing. Empty sources pass so that deletions still
              // work, and the length filter caps the field at 10 characters.
              if(!source.equals("") && !source.toString().matches("[a-zA-Z ]+")){ 
                  return ""; } 
              return source; } }; 
              setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(10) });
        // Consumes every key except delete, so the field's own editing sees only the delete that
        // onKeyDown and onKeyUp forward. Soft-keyboard text arrives as committed text rather than
        // key events, so it is not blocked here.
        this.setOnKeyListener(new OnKeyListener() 
        {
          @Override
          public boolean onKey(View v, int keyCode, KeyEvent event) 
          {
              boolean result = true;
              if(event.getKeyCode() == KeyEvent.KEYCODE_DEL) 
         {
                  result = false;
              }
              return result;
          }
      });
      
        // The visible-password variation with no suggestions asks the soft keyboard for plain
        // characters without suggestions.
        this.setInputType(InputType.TYPE_NULL);
        this.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Starts invisible; OpenKeyboard makes it visible only long enough to take focus.
        this.setVisibility(View.INVISIBLE);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
      }
    
      private void updateText(String text,int sizeBefore)
      {
        // The watcher is detached so that the clear and appends below do not re-enter
        // onTextChanged; it is attached again at the end.
        this.removeTextChangedListener(mTextWatcher);
        for(int i = 0; i < sizeBefore; i++)
        {
              mGLView.onKeyDown(KeyEvent.KEYCODE_DEL,new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DEL));
              mGLView.onKeyUp(KeyEvent.KEYCODE_DEL,new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_DEL));
        }
        // After the engine has deleted sizeBefore characters, the field is rebuilt from text one
        // character at a time, so the field and the engine end up holding the same text.
        this.getText().clear();
        for(int i = 0; i < text.length(); i++)
        {
          // The character code goes to the engine directly as the key code. Sent through the key
          // handlers, B, C and R would act as Enter, Delete and Menu.
          GGEngineGLSurfaceView.GGEngineKeyDown(text.charAt(i));
          GGEngineGLSurfaceView.GGEngineKeyUp(  text.charAt(i));
          this.getText().append(text.charAt(i));
        }
        this.addTextChangedListener(mTextWatcher);
      }
    } 

}
