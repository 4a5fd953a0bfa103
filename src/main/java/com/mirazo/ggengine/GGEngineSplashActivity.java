/*
 * Shows the drawables named splash_1, splash_2 and so on in order, in landscape, fading each into
 * the next inside an ImageSwitcher, then returns RESULT_OK and ends. A Handler on the main looper
 * drives the sequence. Message 0 moves to the next image 2000 ms after each one is shown, and
 * message 1, sent once no further drawable exists, finishes the activity. A touch skips ahead
 * through the same nextImage step. When the Big Fish library is enabled, lifecycle events are also
 * passed to bfgManager, which then handles finishing instead of finish().
 */
package com.mirazo.ggengine;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.bigfishgames.bfglib.bfgManager;

public class GGEngineSplashActivity extends Activity implements ViewSwitcher.ViewFactory
{

	private ImageSwitcher mImageSwitch;
	private Handler mHandler;
	/**
	 * Number of the last splash image looked up; it starts at 0, so the first lookup is splash_1.
	 */
	private int mSplashCount;
	private boolean mSplashFinished;
	
	static
	{
		System.loadLibrary("webp");
		System.loadLibrary("mainOS");
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (GGEngineBuildConfig.bfgEnabled() == true)
        {
        	bfgManager.activityCreated(this);
        }
        
        // lock the screen to landscape
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
        { 
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else
        { 
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        setContentView(getResources().getIdentifier("splash_layout", "layout", getPackageName()));
        
        Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        
        mImageSwitch = findViewById(getResources().getIdentifier("imageSwitcher", "id", getPackageName()));
        mImageSwitch.setFactory(this);
        mImageSwitch.setInAnimation(in);
        mImageSwitch.setOutAnimation(out);
        
        mSplashFinished = false;
        mSplashCount = 0;

        final GGEngineSplashActivity activity = this;
        
        mHandler = new Handler(this.getMainLooper())
        {
            public void handleMessage(Message msg)
            {
            	if (msg.what == 0)
                {
                	activity.nextImage();
                }
                // if splash finished
                else if (msg.what == 1)
                {
                	Intent intent = new Intent();
                    // The result is set before either finishing path runs, so the caller gets
                    // RESULT_OK in both cases.
                    setResult(RESULT_OK,intent);
                	
                	if (GGEngineBuildConfig.bfgEnabled() == true)
                    {
                    	bfgManager.activityFinished(activity.getClass());
                    }
                    else
                    {
                    	finish();
                    }
                }
            }
        };
        
        nextImage();
	}
	
	@Override
	protected void onPause()
	{
		// Dropping both pending messages keeps the sequence from advancing or finishing while
		// paused; onResume restarts it.
		mHandler.removeMessages(0);
		mHandler.removeMessages(1);
		
		if (GGEngineBuildConfig.bfgEnabled() == true)
	    {
	    	bfgManager.pause(this.getClass());
	    }
		
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		if (GGEngineBuildConfig.bfgEnabled() == true)
	    {
	    	bfgManager.resume(this.getClass());
	    }
		
		// This reset also runs on the first onResume after onCreate, so the sequence restarts at
		// splash_1.
		mSplashFinished = false;
		mSplashCount = 0;
		nextImage();
	}
	
	@Override
	protected void onDestroy()
	{
		// The library is torn down only when this activity is the root of its task.
		if (GGEngineBuildConfig.bfgEnabled() == true && isTaskRoot() == true)
	    {
	    	bfgManager.destroy();
	    }
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{		
		// Without a call to super, back never finishes this activity; with the library disabled
		// the press is ignored.
		if (GGEngineBuildConfig.bfgEnabled() == true)
	    {
	    	bfgManager.closeAllActivities();
	    }
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only ACTION_DOWN advances, so one tap skips exactly one image; every event is reported
		// as consumed.
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			nextImage();
		    return true;
		}
		
		return true;		
	}
	
	public View makeView() {
	    ImageView imageView = new ImageView(this);
	    // CENTER_CROP fills the switcher and crops whatever overflows.
	    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    return imageView;
	}
	
	private boolean nextImage()
	{
		boolean returnValue = false;
		
		if (mSplashFinished == false)
		{
			// Clearing the pending timer first means a tap restarts the 2000 ms wait for the new
			// image instead of an older timer cutting it short.
			mHandler.removeMessages(0);
			mSplashCount++;
	        String resString = "splash_" + mSplashCount;
	        // Example: with splash_1 and splash_2 present, the third call looks up splash_3, finds
	        // nothing and ends the sequence.
	        if (setSplashImage(resString) == true)
	        {
	        	returnValue = true;
	        	
	        	mHandler.sendEmptyMessageDelayed(0, 2000);
	        }
	        else
	        {
	        	splashFinished();
	        }
		}
		
		return returnValue;
	}
	
	private boolean setSplashImage(String resource)
	{
		boolean returnValue = false;
		
		int res = getResources().getIdentifier(resource, "drawable", getPackageName());
		
		// getIdentifier returns 0 when no drawable has that name.
		if (res == 0)
		{
			// couldn't find the resource
		}
		else
		{
			mImageSwitch.setImageResource(res);
			returnValue = true;
		}
		
		return returnValue;
	}
	
	private void splashFinished()
	{
		if (mSplashFinished == false)
		{
			// Clearing the image lets the fade_out animation play, and the 250 ms delay gives it
			// time before the activity finishes.
			mImageSwitch.setImageResource(0);
			mSplashFinished = true;
	 
	        // after a small delay to allow fade out
	        mHandler.sendEmptyMessageDelayed(1, 250);
		}
	}
	
}
