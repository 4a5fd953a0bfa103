/*
 * Hosts an on-demand OpenGL ES 1 surface and turns touch, gesture, pinch and key input into calls
 * on static native engine functions. Frames are paced by a main-looper Handler that reposts itself
 * and calls requestRender, running between surfaceCreated and surfaceDestroyed. Touch and gesture
 * callbacks on the UI thread append InputData records to a copy-on-write queue, and executeInput
 * dispatches each record to its native function and then clears the queue. Lifecycle and store
 * notifications run on the GL thread through queueEvent, and only once the renderer reports it is
 * initialized.
 */
package com.mirazo.ggengine;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements the gesture, double-tap and scale listener interfaces so this one object receives
 * callbacks from all three detectors created in the constructor.
 */
class GGEngineGLSurfaceView extends GLSurfaceView implements 
GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener
{

	// Input related variables
	private CopyOnWriteArrayList<InputData> mInputQueue;
	/**
	 * Bound to the main looper; each message requests a frame and posts the next one, forming a
	 * repeating timer.
	 */
	Handler mHandler;
	public ScaleGestureDetector mScaleDetector;
	public GestureDetector mDoubleTapDetector;
	public GestureDetector mPanDetector;

	/**
	 * Set on ACTION_DOWN and cleared on the release that queues a tap.
	 */
	private boolean mTapDetected;
	private boolean mScaling;
	/**
	 * Set only by onScroll, so a release after any scroll is handled as the end of a pan.
	 */
	private boolean mPanning;  
	/**
	 * Sums of absolute scroll distances since the last ACTION_DOWN, compared against 50 on release
	 * to tell a pan from a tap.
	 */
	private float mPanDistX;  
	private float mPanDistY;  
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	// Input Data variables
	public enum InputType   { TOUCH_BEGAN, TOUCH_MOVED, TOUCH_END, SINGLE_TAP_DELAYED, DOUBLE_TAP, PANNING, ZOOMING, SWIPE }
	static boolean bPanning;
	
	public GGEngineRenderer mRenderer;
	static Context 			mContext; //< Application's context. 

	public static boolean mInputLock = false;
	
	static DisplayMetrics	mMetrics; 
	/**
	 * Integer divisor for the timer delay: 1000/300 truncates to 3 ms; a zero value would throw
	 * ArithmeticException when the delay is computed, and values above 1000 give a 0 ms delay.
	 */
	static int              mFPS;
	boolean			mSplashFinished;
	
    static EditText mTextBox;
	
	
	/**
	 * The static block has loaded the native libraries by the time nativeInit runs here.
	 */
	public GGEngineGLSurfaceView(Context context) {
		
		super(context);
		
	    nativeInit();
		
		mContext = context;
		mMetrics = new DisplayMetrics();
		
	    // Input related data
		mInputQueue = new CopyOnWriteArrayList<InputData>();
		getHolder().addCallback(this);
	    setFocusable(true);
	    bPanning = false;

	    // OpenGL-ES context
	    mFPS = 300; // Frames per second; the render timer fires every 1000/mFPS ms
	    mSplashFinished = false;
	    
	    // Setup how the surface will work
		setEGLConfigChooser(5,6,5,0,16,8); 
		// GLSurfaceView throws IllegalStateException if these or the config chooser above are set
		// after setRenderer; the chooser asks for RGB565 with no alpha, a 16-bit depth buffer and
		// an 8-bit stencil buffer.
		setEGLContextClientVersion(1);
		mRenderer = new GGEngineRenderer(this, context);
		setRenderer(mRenderer);
		// Frames are drawn only when requestRender is called, so the Handler timer sets the frame
		// rate; this must follow setRenderer.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		
	    // Set up the timer callback for animations
		mHandler = new Handler(mContext.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				requestRender();
				// Reposting from inside the handler keeps the timer running until surfaceDestroyed
				// removes the pending message.
				mHandler.sendEmptyMessageDelayed(0, (1000/mFPS));
			} 
		};
		
		// Setup the input detection
		mTapDetected = false;
		mScaling = false;
		mPanning = false;
	    mDoubleTapDetector = new GestureDetector(mContext, this);
	    mDoubleTapDetector.setOnDoubleTapListener(this);
	    mPanDetector = new GestureDetector(mContext, this);
	    mScaleDetector = new ScaleGestureDetector(mContext, this);
	    

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		super.surfaceCreated(holder);

		// Restart the animations
		mHandler.sendEmptyMessageDelayed(0, 1000/mFPS); 
	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		// Stops the timer before the surface is torn down, so no further requestRender calls are
		// made for it.
		mHandler.removeMessages(0);

		super.surfaceDestroyed(holder);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        super.surfaceChanged(holder, format, width, height);
	}
    
    /**
     * Helper methods to notify the OpenGL thread of changes in app state.
     */
     public void GGEnginePause() {
    	// Before initialization the event is dropped, not deferred.
    	if( mRenderer.mInitialized == true )
    		queueEvent(new Runnable() { public void run() {  GGEngineRenderer.GGEnginePause(); } });
     }
    
     public void GGEngineResume() {
    	// Both values are set to the current uptime in seconds (milliseconds × 0.001) so they
    	// start out equal; this happens even when the renderer is not yet initialized.
    	GGEngineRenderer.currSecs = (SystemClock.uptimeMillis() * 0.001);
    	GGEngineRenderer.lastSecs = (SystemClock.uptimeMillis() * 0.001);
       	if( mRenderer.mInitialized == true )
       		queueEvent(new Runnable() { public void run() {  GGEngineRenderer.GGEngineResume(); } });
     }
     
     public void GGEngineShutdown() {
    	if ( mRenderer.mInitialized == true )
    		queueEvent(new Runnable() { public void run() {  GGEngineRenderer.GGEngineShutdown(); GGEngineRenderer.mDestroyed = true; } }); 
     }
     
     public void onBackPressed() {
     	if( mRenderer.mInitialized == true )
     		queueEvent(new Runnable() { public void run() {  GGEngineRenderer.GGEngineBackPressed(); } });
     }
     
     public void onMainMenuPressed() {
     	if( mRenderer.mInitialized == true )
     		queueEvent(new Runnable() { public void run() {  GGEngineRenderer.GGEngineMainMenuPressed(); } });
     }
     
	public void onPurchaseSucceeded() {
		if( mRenderer.mInitialized == true )
			queueEvent(new Runnable() { public void run() { GGEngineRenderer.GGEnginePurchaseSucceeded(); } });
	}
	
	
	public void onRestoreSucceeded() {
		if( mRenderer.mInitialized == true )
			queueEvent(new Runnable() { public void run() { GGEngineRenderer.GGEngineRestoreSucceeded(); } });
	}
    
  

    /** 
     * KEYBOARD SIMULATION BEGIN 
     */
	 @Override
     public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
             outAttrs.actionLabel = "";
             outAttrs.hintText = "";
             outAttrs.initialCapsMode = 0;
             outAttrs.initialSelEnd = outAttrs.initialSelStart = -1;
             outAttrs.label = "";
             // TYPE_NULL makes the soft keyboard send raw key events, which arrive in onKeyDown
             // and onKeyUp; NO_EXTRACT_UI keeps the keyboard from opening a fullscreen text
             // editor.
             outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE;
             outAttrs.inputType = EditorInfo.TYPE_NULL;
             return new BaseInputConnection(this, false);
     }

     @Override
     public boolean onCheckIsTextEditor() {
            // Returning true allows a soft keyboard to attach to this view.
            return true;
     }
     
     /**
      * The copy-on-write iterator walks a snapshot of the queue, so records added by UI-thread
      * callbacks during the walk do not disturb the iteration.
      */
     public void executeInput() {
    	 
    	try {
    		// Records carry copied events; tap, double-tap and pan records pass raw screen
    		// coordinates, while swipe records pass the view-relative start point stored in the
    		// float slots.
    		Iterator<InputData> it = mInputQueue.iterator();
 			while( it.hasNext() ) 
 			{
 				InputData input = it.next();

 				if( input.mType == InputType.TOUCH_BEGAN ) {
 					GGEngineTouchBegan( input.mEventOne.getRawX(), input.mEventOne.getRawY() );
 				}
 				else if( input.mType == InputType.TOUCH_MOVED ) {
 					GGEngineTouchMoved( input.mEventOne.getRawX(), input.mEventOne.getRawY() );
 				}
 				else if( input.mType == InputType.TOUCH_END ) {
 					GGEngineTouchEnd( input.mEventOne.getRawX(), input.mEventOne.getRawY() );
 				}
 				else if( input.mType == InputType.SINGLE_TAP_DELAYED ) {
 					GGEngineOneFingerTap( input.mEventOne.getRawX(), input.mEventOne.getRawY() ); 
 				}
 				else if( input.mType == InputType.DOUBLE_TAP ) {
 					GGEngineOneFingerDoubleTap( input.mEventOne.getRawX(), input.mEventOne.getRawY() ); 
 				}
 				else if( input.mType == InputType.PANNING ) {
 					GGEngineOneFingerPan( input.mEventOne.getRawX(), input.mEventOne.getRawY(), input.mFValueOne, input.mFValueTwo, input.mBValueOne);
 				}
 				else if( input.mType == InputType.ZOOMING ) {
 					GGEngineTwoFingerPinch( input.mFValueOne, input.mFValueTwo, input.mFValueThree );
 				}
 				else if( input.mType == InputType.SWIPE ) {
 					GGEngineOneFingerSwipe( input.mFValueOne, input.mFValueTwo, input.mNValueOne );
 				} 


 			}

 			// Runs only when the loop finishes without throwing.
 			mInputQueue.clear();
    	}
    	catch(NullPointerException e) {
    		// A null field or exhausted iterator is logged under the "Input" tag and does not
    		// propagate to the caller.
    		Log.d("Input", "Null pointer exception!");
    	}
		catch(NoSuchElementException e) {
			Log.d("Input", "No such element exception!");
		}
         
    }
     
     @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {

             boolean result = true;
             // Delete is sent to native as 8; other keys whose Unicode character is 255 or below
             // send the Android key code, not the character.
             if (keyCode == KeyEvent.KEYCODE_DEL) {
                     GGEngineKeyDown(8);
             } else if (event.getUnicodeChar() > 255 ){
                     // Only keys whose character is above 255 reach default handling; every other
                     // key is reported as consumed.
                     result = super.onKeyDown(keyCode, event);
             } else {
            	GGEngineKeyDown(event.getKeyCode());
             }
             
             return result;   
     }

     @Override
     public boolean onKeyUp(int keyCode, KeyEvent event) {
    	 
         boolean result = true;
         if (keyCode == KeyEvent.KEYCODE_DEL) {
                 // Same mapping as onKeyDown, so each native key-down has a matching key-up code.
                 GGEngineKeyUp(8);
         } else if (event.getUnicodeChar() > 255 ){
                 result = super.onKeyUp(keyCode, event);
         } else{
         	GGEngineKeyUp(event.getKeyCode());
         }
         
         return result;

     }

     
    /** 
     * INPUT SIMULATION BEGIN 
     *
     * Data structures and helper methods necessary for tracking inputs, 
     * discerning between single / double taps, panning, pinching, and 
     * and swiping inputs.
     */
    public class InputData
    {
    	/**
    	 * Slots are generic and read by type: for PANNING, the first two floats are scroll
    	 * distances and the boolean is true only for the release record; for SWIPE, the first int
    	 * is a direction code and the first two floats are the start point.
    	 */
    	public InputType mType; 
    	public int mNValueOne;
    	public int mNValueTwo;
    	public float mFValueOne;
    	public float mFValueTwo;
    	public float mFValueThree;
    	public boolean mBValueOne;
    	public MotionEvent mEventOne;
    	public MotionEvent mEventTwo;
    	public MotionEvent mEventThree;
    };
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {

    	boolean result = false;
      	 
    	synchronized(this)
    	{
    		// Events are dropped until the renderer is initialized; a null renderer lets them
    		// through.
    		if( mRenderer != null && mRenderer.mInitialized == false)
    			return result;
    	
			// Both detectors see every event before the action branches below, so double taps and
			// pinch state are tracked no matter which branch runs.
			mDoubleTapDetector.onTouchEvent(event);
			mScaleDetector.onTouchEvent(event);
			
			// While a pinch is in progress, events are consumed without queuing taps or pans.
			if ( mScaleDetector.isInProgress() )
			{
				result = true; 
			}
			else if ( event.getAction() == MotionEvent.ACTION_DOWN ) 
			{
				// Each new touch resets tap and pan tracking.
				mTapDetected = true; 
				mPanning = false; 
				mPanDistX = 0.0f;
				mPanDistY = 0.0f;
				if ( mScaleDetector.onTouchEvent( event ))
				{
	               result = true;
	            }
	            else if ( mPanDetector.onTouchEvent( event ) )
	            {
	        	   result = true;
	            }
				else
				{
	        	   result = true;
				}
	       }
	       else if ( event.getAction() == MotionEvent.ACTION_MOVE ) 
	       {
	              if ( mScaleDetector.onTouchEvent( event ))
	              {
	            	  result = true;
	              }
	              else if ( mPanDetector.onTouchEvent( event ) )
	              {
	            	  result = true;
	              }
	              else
	              {
	            	  result = true;
	              }
	         }
			else if( mPanning && event.getAction() == MotionEvent.ACTION_UP )
			{
				// A pinch that finished before this release is cleared here, because onScaleEnd
				// leaves mScaling set.
				if ( mScaleDetector.isInProgress() || mScaling == true)
				{
					mScaling = false;
					result = true;
				}
				else {
					mTapDetected = false; 
					mPanning = false;
					
					InputData touchInput = new InputData();
					// Each axis total must stay at or below 50 px to count as a tap: scrolls of 30
					// and 25 px in X sum to 55 and end as a pan.
					if ( Math.abs(mPanDistX) <= 50 && Math.abs(mPanDistY) <= 50 ) // If user barely panned, send a delayed tap event instead
					{
						touchInput.mType = InputType.SINGLE_TAP_DELAYED;
						touchInput.mEventOne = MotionEvent.obtain(event);
						touchInput.mFValueOne = event.getRawX();
						touchInput.mFValueTwo = event.getRawY();
						touchInput.mBValueOne = true;
						mInputQueue.add( touchInput );
						result = true;
					}
					else
					{
						// Zero distances with the boolean set to true mark the end of a pan for
						// the native side.
						touchInput.mType = InputType.PANNING;
						touchInput.mEventOne = MotionEvent.obtain(event);
						touchInput.mFValueOne = 0.0f;
						touchInput.mFValueTwo = 0.0f;
						touchInput.mBValueOne = true;
						mInputQueue.add( touchInput );
						result = true;
					}
				}	
			}
			else if (mTapDetected && event.getAction() == MotionEvent.ACTION_UP )
	        {
				if ( mScaleDetector.isInProgress() || mScaling == true)
				{
					mScaling = false;
					result = true;
				}
				else
				{	
	               // Reached on a release with no scroll since the down, outside a pinch.
	               InputData touchInput = new InputData();
				   touchInput.mType = InputType.SINGLE_TAP_DELAYED;
				   touchInput.mEventOne = MotionEvent.obtain(event);
				   touchInput.mFValueOne = event.getRawX();
				   touchInput.mFValueTwo = event.getRawY();
				   touchInput.mBValueOne = true;
				   mInputQueue.add( touchInput );
					
				   mTapDetected = false;
	               result = true;
				}
	         }
    	}
       	
    	return result;
    }
 
	@Override
    public boolean onScroll(MotionEvent eventDown, MotionEvent eventMove, 
    float distX, float distY) {

    	synchronized(this)
    	{
	       	// Absolute values are summed, so scrolling back and forth still adds to the total; the
	       	// signed distances (previous minus current position) are what get queued.
	       	mPanDistX += Math.abs( distX );
	       	mPanDistY += Math.abs( distY );
	       	
	       	InputData touchInput = new InputData();
		    touchInput.mType = InputType.PANNING;
		    // The system may reuse the event after dispatch, so a copy is kept for executeInput.
		    touchInput.mEventOne = MotionEvent.obtain(eventMove);
		    touchInput.mFValueOne = distX;
		    touchInput.mFValueTwo = distY;
		    touchInput.mBValueOne = false;
		    mInputQueue.add( touchInput );
		    
		    mPanning = true;
	   	}
    	
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) 
    {
    	synchronized(this)
    	{
    		// Double taps are ignored during a pinch.
    		if ( mScaleDetector.isInProgress() == false )  
	    	{
		        InputData touchInput = new InputData();
		        touchInput.mType = InputType.DOUBLE_TAP;
		        touchInput.mEventOne = MotionEvent.obtain(event);
		        mInputQueue.add( touchInput );
	    	}
    	}
    	
        return true;
    }
    
	@Override
	public boolean onFling(MotionEvent eventStart, MotionEvent eventEnd, 
	float velocityX, float velocityY) {

    	synchronized(this)
    	{
	    	InputData touchInput = new InputData();
	    	
	    	// Calculate where the user swiped
	    	float fHorizontal = eventEnd.getX() - eventStart.getX();
	    	float fVertical = eventEnd.getY() - eventStart.getY();
	    	
	        // Codes: horizontal-dominant gives 0 for leftward and 2 for rightward; otherwise 1 for
	        // upward and 3 for downward, since screen Y grows downward. A start of (100,200) and
	        // end of (300,210) gives 200 against 10, so 2; equal magnitudes fall to the vertical
	        // branch.
	        if ( Math.abs( fHorizontal ) > Math.abs( fVertical ) )
	        {
	        	if( fHorizontal < 0.0f ) {
	                touchInput.mNValueOne = 0;
	            }
	            else {
	                touchInput.mNValueOne = 2;
	            }
	        }  
	        else {
	        	if( fVertical < 0.0f ) {
	                touchInput.mNValueOne = 1;
	            } 
	        	else {
	                touchInput.mNValueOne = 3;
	            } 
	        }
	        
	        touchInput.mType = InputType.SWIPE;
	        // Unlike the other records, these are view-relative getX/getY values.
	        touchInput.mFValueOne = eventStart.getX();
	        touchInput.mFValueTwo = eventStart.getY();
	        mInputQueue.add( touchInput );
    	}
    	
		return true;
	}

    // Methods that we don't use currently
    @Override
    public boolean onDoubleTapEvent (MotionEvent event) 
    {
        // Returning false or doing nothing here leaves these detector events unhandled.
        return false;
    }   
 
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) 
    {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent event) {

        return false;
    }

    @Override public void onLongPress(MotionEvent event) {}

    @Override public void onShowPress(MotionEvent event) {}

    @Override public boolean onSingleTapUp(MotionEvent event) { return false; }
        

    /** 
     * ZOOM SIMULATION BEGIN 
     *
     * Data structures and helper methods necessary for tracking zoom gestures.
     */
	@Override public boolean onScale(ScaleGestureDetector detector) {
		
		boolean result = false;
		
		synchronized(this)
		{
			// Forwards only after onScaleBegin sets mScaling, and calls native directly on the UI
			// thread instead of queuing. The third argument is the change in span: spreading
			// fingers from 300 to 320 px passes +20.
			if( mScaling == true )
			{
				GGEngineTwoFingerPinch( detector.getFocusX(), detector.getFocusY(), detector.getCurrentSpan() - detector.getPreviousSpan() );
				result = true;
			}
		}
		
		return result;
	}

    @Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {

		// Not synchronized, unlike onScale; returning true lets the detector keep sending onScale
		// calls.
		mScaling = true;
		return true;
	}

    @Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}
 	
	
	/**
	 * Bound through the libraries loaded in the static block below.
	 */
	public static native void  	GGEngineScreenDimensions( int x, int y, int w, int h );
    public static native void   GGEngineGameDimensions( int x, int y, int w, int h );
    public static native void   GGEngineViewDimensions( int x, int y, int w, int h );
	public static native void   GGEngineAssetDirectory( String path );
    
    public static native void   GGEngineTouchBegan( float tX, float tY );
	public static native void   GGEngineTouchMoved( float tX, float tY );
	public static native void   GGEngineTouchEnd( float tX, float tY );
    public static native void   GGEngineOneFingerTap( float tX, float tY );
    public static native void   GGEngineOneFingerDoubleTap( float tX, float tY );
    public static native void   GGEngineOneFingerPan( float tX, float tY, float movX, float movY, boolean hackTap );
    /**
     * movY receives the span change computed in onScale.
     */
    public static native void   GGEngineTwoFingerPinch( float tX, float tY, float movY );
    public static native void   GGEngineOneFingerSwipe( float tX, float tY, int dir );

    public static native void   GGEngineKeyDown( int keyCode );
    public static native void   GGEngineKeyUp( int keyCode );
    
    public static native void   nativeInit();  
    
	static
	{		
		  // Runs once at class initialization, before any native method such as nativeInit can be
		  // called; webp is loaded before mainOS.
		  System.loadLibrary("webp"); 
		  System.loadLibrary( "mainOS" );
	}
}
