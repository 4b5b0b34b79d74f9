package com.norviren.l4;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import fcoi.ow.flfq.d;

import java.util.List;

public class L4Activity extends Activity implements SensorEventListener
{	
	static final int sdkVersion = Build.VERSION.SDK_INT;
	
	static L4Activity the_activity = null;
	
	private Sensor mSensor = null;
	private SensorManager mSensorManager = null;
	private boolean mOrientationListening = false;
	
	/** Static accessor for landscape auto-orientation */
	public static void SetAutoOrientStatic(boolean auto_orient)
	{
		if (the_activity != null) the_activity.Set_AutoOrient(auto_orient);
	}
	
	/** true follows the sensor between both landscape orientations, false locks to landscape */
	public void Set_AutoOrient(boolean auto_orient)
	{
		if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD)
		{
			if (auto_orient) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
    
    AndroidEngine mAndroidEngine = null;

    static L4Activity Get_Activity() {
		return the_activity;
	}
    
    private int mLastOrientation = -1;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        d.c(this);

		// volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // make sure our interface to the game engine is inited
    	SystemAndroid.Init(this);
    	
    	// instantiate the android engine object
        mAndroidEngine = new AndroidEngine(this);
        
        // set this as the current view of the activity
        setContentView(mAndroidEngine);        
        
        // Set after the engine view exists, so SetAutoOrientStatic does nothing before that point.
        the_activity = this;
        
        if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD)
        {
            // only supported from 2.3+
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else
        {
            // otherwise, lock into landscape and track orientation with the sensor
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	
        	// Only this pre-SDK 9 path gets a sensor manager, so on newer devices mSensorManager
        	// stays null.
        	mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
    		if (mSensorManager != null)
    		{
    			List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
    			if (sensors.size() > 0)
    				mSensor = sensors.get(0);	
    		}
        }
    }

    @Override
    public void onDestroy()
    {
    	// Cleared before super.onDestroy() so static callers stop reaching this activity.
    	the_activity = null;
    	super.onDestroy();
    }
    
    
    // hard keys are tracked on key down and mapped to the engine's virtual key codes on key up
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		boolean bResult = true;
		
		// Only the first press is tracked; auto-repeats go to the default handling.
		if( event.getRepeatCount( ) == 0 )
		{
			switch( keyCode )
			{
			// catch some of the more important hard buttons so we can handle via key up
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_DEL:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_SEARCH:
				// Tracking is what makes isTracking() true in onKeyUp, where the engine is told
				// about the key.
				event.startTracking( );
				break;
			default:
				if( event.isPrintingKey( ) )
				{
					event.startTracking( );
					break;
				} 
				else
					bResult = super.onKeyDown( keyCode, event );
			}
		}
		else
			bResult = super.onKeyDown( keyCode, event );
		return bResult;
	}

	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event )
	{
		boolean bResult = true;
		// Untracked or canceled releases, such as repeats or keys handled by the default path, are
		// not sent to the engine.
		if( event.isTracking( ) && !event.isCanceled( ) )
		{
			// Virtual key codes: back 0, menu 1, home 2, search 3, delete 4, return 5.
			switch( keyCode )
			{
			case KeyEvent.KEYCODE_BACK:
				mAndroidEngine.VirtualKeyPressed( 0 );	// back
				break;
			case KeyEvent.KEYCODE_HOME:
				mAndroidEngine.VirtualKeyPressed( 2 );	// home
				break;
			case KeyEvent.KEYCODE_DEL:
				mAndroidEngine.VirtualKeyPressed( 4 );	// delete
				break;
			case KeyEvent.KEYCODE_MENU:
				mAndroidEngine.VirtualKeyPressed( 1 );	// menu
				break;
			case KeyEvent.KEYCODE_ENTER:
				mAndroidEngine.VirtualKeyPressed( 5 );	// return
				break;
			case KeyEvent.KEYCODE_SEARCH:
				mAndroidEngine.VirtualKeyPressed( 3 );	// search
				break;
			default:
				if( event.isPrintingKey( ) )
					mAndroidEngine.KeyPressed( event.getUnicodeChar( ) );
				else
					bResult = super.onKeyUp( keyCode, event );
			}
		}
		else
		{
			bResult = super.onKeyUp( keyCode, event );
		}
		
		return bResult;
	}

	/** Notifies the engine when the window regains focus */
	public void onWindowFocusChanged (boolean hasFocus)
	{
		if (hasFocus)
			mAndroidEngine.onAcquireFocus();
	}
	
	/**
	 * Registers only when the sensor was found in onCreate, which happens only below SDK 9;
	 * mOrientationListening records whether registration succeeded.
	 */
	protected void onResume( )
	{
		super.onResume( );
		
		mAndroidEngine.onResume( );
		
		if( mSensorManager != null && mSensor != null)
			mOrientationListening = mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	protected void onPause( )
	{
		super.onPause( );
		
		mAndroidEngine.onPause( );
	
		// Unregisters only after a successful registration, and clears the flag first so a second
		// pause does not try again.
		if (mOrientationListening)
		{
			mOrientationListening = false;
			
			try
			{
				mSensorManager.unregisterListener(this);
			}
			catch (Exception e) { }
		}
	}
	
	static public native void On_Orientation_Changed(int new_orientation);

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		
		// Orientation sensor values are in degrees: [0] azimuth, [1] pitch, [2] roll.
		float Pitch = event.values[1];
		float Roll = event.values[2];
		final int PORTRAIT = 0;
		final int LANDSCAPE_REVERSE = 1;
		final int PORTRAIT_U_D = 2;
		final int LANDSCAPE = 3;
		
		int new_orientation = PORTRAIT;

		// Yaw is constantly changing, but we don't want to recalc rotation for that.
		// using roll and pitch is ok, however, because they're constant for any
		// given posture.
		if (Pitch< -45 && Pitch> -135) 
		{
			// top side up
			new_orientation = PORTRAIT;
		} 
		else if (Pitch> 45 && Pitch< 135) 
		{
			// bottom side up
			new_orientation = PORTRAIT_U_D;
		} 
		else if (Roll> 45) 
		{
			// right side up
			new_orientation = LANDSCAPE;
		} 
		else if (Roll< -45) 
		{
			// left side up
			new_orientation = LANDSCAPE_REVERSE;
		}

		// Only changes are reported. The initial -1 makes the first reading always count.
		if (new_orientation != mLastOrientation)
		{
			mLastOrientation = new_orientation;

			// The runnable reads mLastOrientation when it runs, so it passes the latest value
			// rather than the one computed here.
			mAndroidEngine.queueEvent(new Runnable()
			{
		       @Override public void run()
		       {
		    	   On_Orientation_Changed(mLastOrientation);
		       }
			});
		}
	}
}
