/*
 * Connects the native engine in the "l4" library to the Android activity through static members
 * only. L4Activity calls Init from onCreate, which stores the activity in sActivity and passes
 * device facts to the native setters: whether a vibrator exists, storage paths and free space,
 * display size, depth and refresh rate, the APK path and the language. The remaining static
 * methods work on that stored activity to vibrate, check the network, copy or locate assets, open
 * URLs or settings screens, show dialogs and toggle the soft keyboard. Init must therefore run
 * first, because most of these methods dereference sActivity without a null check.
 */
package com.norviren.l4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;

public class SystemAndroid
{
	   // local reference to the activity object (i.e. the master activity), because our interface
	    // has to be static we have to automatically assign this object to a single instance to work
	    // with the java interface
	    static Activity sActivity = null;
	    
	    // the native engine's library, loaded before Init makes the first native call
	    static { System.loadLibrary("l4"); }
	    
	    InputMethodManager mInputMethodManager;

	    static Activity Get_Activity()
	    {
	    	return sActivity;
	    }
	    
	    public static void FinishActivity()
	    {
	    	// sActivity is dereferenced right away, so it must be set when this is called;
	    	// finish() is posted with runOnUiThread so it runs on the UI thread whichever thread
	    	// makes the call.
	    	sActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (sActivity != null) // avoid race condition
						sActivity.finish();
				}
			});
	    }
	    
	    public static void Init(final Activity an_activity)
	    {
	    	// Assigned first because every later step in Init, and every other static helper,
	    	// reads sActivity.
	    	sActivity = an_activity;
	    	
	    	sVibrator = (Vibrator) sActivity.getSystemService(Activity.VIBRATOR_SERVICE);
	    	if (sVibrator != null)
	    		Set_Device_Caps(true);
	    	else
	    		Set_Device_Caps(false);
	    	
	    	boolean sd_card = MemoryManager.externalMemoryAvailable() && MemoryManager.isSDCardReadable();
	    	int sd_memory = 0;
	    	String sd_path = "";
	    	if (sd_card)
	    	{
        		sd_path = Environment.getExternalStorageDirectory().getAbsolutePath();
        		if (MemoryManager.isSDCardWritable())
        		{
        			long sd_available = MemoryManager.getAvailableExternalMemorySize();
        			// The 1,000,000,000 cap fits in an int, so the cast cannot overflow; for
        			// example, 5,000,000,000 free bytes are reported as 1,000,000,000. A readable
        			// card that is not writable is still reported with its path, but with 0 bytes.
        			sd_memory = (int)(Math.min(sd_available, 1000000000));	// capped at 1GB
        		}
	    	}
	    	
			// for read/write access to external files we can access the data folder for the app
			String extended_path = "Android/data/" + sActivity.getPackageName() + "/files";

			Set_External_Storage_Directory(sd_card, sd_memory, sd_path, extended_path);
			
	        // The same cap keeps this cast in int range.
	        int availableInternalMemory = (int)(Math.min(MemoryManager.getAvailableInternalMemorySize(), 1000000000));	// capped at 1GB, as the external size
	        String path = an_activity.getFilesDir().getAbsolutePath();
	        
			Set_Internal_Storage_Directory(path, availableInternalMemory);
			
			// Get the available & preferred display metrics
	    	WindowManager window_manager = sActivity.getWindowManager();
			Display display = window_manager.getDefaultDisplay();
			// Raw pixel size of the default display in its current rotation; the ints widen to the
			// float parameters at 373, which takes height before width.
			int prefered_width = display.getWidth();		// in pixels
			int prefered_height = display.getHeight();
			float prefered_refresh_rate = display.getRefreshRate();
			
			PixelFormat pf = new PixelFormat();
	        PixelFormat.getPixelFormatInfo(display.getPixelFormat(), pf);
	        int bpp = pf.bitsPerPixel;
	        
			SystemAndroid.Set_Display_Metrics(prefered_height, prefered_width, bpp, prefered_refresh_rate);
			
			String app_filename = null;
			
		    try
		    {
		    	// If the package lookup throws NameNotFoundException, app_filename stays null and
		    	// Set_App_Filename is skipped.
		    	PackageInfo packageInfo = Get_Activity().getPackageManager().getPackageInfo(Get_Activity().getPackageName(), 0);
            	app_filename = packageInfo.applicationInfo.sourceDir;
	        }
	        catch (PackageManager.NameNotFoundException e1)
	        {
	        }
		    
		    if (app_filename != null)
		    	Set_App_Filename(app_filename);
		    
		    String locale_language = Locale.getDefault().getLanguage();
		    Set_Language(locale_language);
	    }
	    
	    public static boolean Check_Internet_Conection()
	    {
	    	// Returns true only when an active network exists and reports both connected and
	    	// available; with no active network it returns false.
	    	ConnectivityManager conMgr = (ConnectivityManager) sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

			/*
			 * get the network info
			 */
			NetworkInfo i = conMgr.getActiveNetworkInfo();

			/*
			 * check whether the connection exists or not
			 */
			if (i == null) 
			{
				return false;
			} 
			else 
			{
				/*
				 * Check for the connectivity
				 */
				if (!i.isConnected() || !i.isAvailable()) 
				{
					return false;
				}
				else
					return true;
			}
	    }
	    
	    static Vibrator sVibrator = null;
	    
	    // vibrate once for ms milliseconds
	    public static void Vibrate(int ms)
	    {
	    	// must check the vibrator object was found as we may not have the permissions
	    	if (sVibrator != null)
	    	{
        		// A vibrate pattern alternates off and on durations, starting with off, so
        		// Vibrate(200) builds {0, 200, 0}: no delay, 200 ms on, then nothing. Repeat index
        		// -1 plays it once.
        		long[] pattern = new long[3];
        		pattern[1] = ms;
        		sVibrator.vibrate(pattern, -1);
	    	}
	    }
	    
	    public static String Create_UUID()
	    {
	    	return UUID.randomUUID().toString();
	    }
	    
	    public static void ThrowException(String message){
     	   // Error is unchecked, so it passes up through any caller that does not catch Throwable.
     	   throw new Error(message);
     }
	    
	    public static boolean UnpackResourceFromApk(String source, String target_path_and_filename)
		{
			// Both streams are closed by try-with-resources on every path, and the target is
			// opened with append false, so an existing file is overwritten.
			try (InputStream inputstream = Get_Activity().getAssets().open(source, AssetManager.ACCESS_STREAMING);
				FileOutputStream fos = new FileOutputStream(target_path_and_filename, false))
			{
				int readlen = 0;
				byte[] buf = new byte[1024];
				// Copies in 1024-byte chunks until read returns -1 at the end of the asset.
				while((readlen = inputstream.read(buf)) != -1)
					fos.write(buf, 0, readlen);

				fos.flush();
				return true;
			}
			catch (IOException io)
			{
				io.printStackTrace();
			}

			return false;
			
		}
	    
    /**
     * Appends ".png" to the name and returns {offset, length} of that asset inside the APK, or
     * null on IOException. AssetManager.openFd only works for assets stored uncompressed, so a
     * compressed asset also yields null. Both values are cast from long to int.
     */
    public static int[] GetResourceFileDataFromAPK(String resource_path_name)
    {
    	int[] results = null;
    	try 
        {
	        	int resourceOffset = 0;
	        	int resourceLength = 0;
	        	Activity context = Get_Activity();
	        	Resources resources = context.getResources();
	        	AssetManager am = resources.getAssets();
	        	AssetFileDescriptor afd = am.openFd(resource_path_name + ".png");
	            resourceOffset = (int)afd.getStartOffset();
	            resourceLength = (int)afd.getLength();
	            
	            results = new int[2];
	        	
	            results[0] = resourceOffset;
	        	results[1] = resourceLength;
	            
	            // The offset and length are already copied, so the descriptor can be closed before
	            // returning.
	            afd.close();
        } catch (IOException ioe) {
        	results = null;
        }
        
        return results;
    }
	    
    public static void Launch_URL (String URL)
    {
		// Open the URL in a viewer activity
		Intent i = new Intent(Intent.ACTION_VIEW);
		// The URL is passed to Uri.parse unchecked; which app opens it is left to the system's
		// ACTION_VIEW resolution.
		i.setData(Uri.parse(URL));
		sActivity.startActivity(i);
		return;
    }
	    
	    public static void LaunchSettings(int setting_id)
	    {
	    	// Only ids 0, 1 and 2 open a screen; any other id does nothing.
	    	switch(setting_id)
	    	{
	    	case 0:
	    		// OS settings menu
	    		sActivity.startActivity(new Intent(Settings.ACTION_SETTINGS));
	    		break;
	    	case 1:
	    		// Wi-fi settings menu
	    		sActivity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	    		break;
	    	case 2:
	    		// programs control menu
	    		sActivity.startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
	    		break;
	    	}
	    }
	    
	    public static void Message(String pText, String pTitle)
	    {
	    	// The single "Ok" button closes the dialog through the builder's default button
	    	// handling; nothing is returned to the caller, and the call does not wait for the
	    	// user.
	    	new AlertDialog.Builder(sActivity).setMessage(pText).setTitle(pTitle)
	    	.setNeutralButton("Ok", new DialogInterface.OnClickListener()
	    	{
	    		public void onClick(DialogInterface dialog, int whichButton){}
	    	})
	    	.show();
	    }

	    public static void YesNoMessage(String pText, String pTitle)
	    {
	    	// setCancelable(false) stops back or an outside touch from closing the dialog, so only
	    	// a button can close it; "No" calls cancel() and "Yes" relies on the default dismiss.
	    	AlertDialog.Builder builder = new AlertDialog.Builder(sActivity);
			builder.setMessage(pText)
			.setTitle(pTitle)
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.cancel();
				}
			});
			builder.create().show();
	    }
	    
	    public static void HideKeyboard()
	    {
			// Hides the keyboard using the window token of the activity's decor view; a null
			// InputMethodManager is skipped.
			InputMethodManager imm = (InputMethodManager)Get_Activity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.hideSoftInputFromWindow(Get_Activity().getWindow().getDecorView().getWindowToken(), 0);
	    }
	    
	    public static void ShowKeyboard()
	    {
	    	// hide first so the toggle below always shows the keyboard
	    	HideKeyboard();

			InputMethodManager imm = (InputMethodManager)Get_Activity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
	    }
	    
	    
	    /**
	     * Implemented in the "l4" library loaded by the static block above, so these are callable
	     * by the time Init runs; Init calls Set_Device_Caps, both storage setters,
	     * Set_Display_Metrics, Set_App_Filename and Set_Language.
	     */
	    static public native void Set_App_Filename(String app_filename);
	    static public native void Set_Device_Caps(boolean can_vibrate);
	    static public native void Set_Device_UniqueID(String unique_id);
	    static public native void Set_Env();
	    static public native void Set_External_Storage_Directory(boolean is_present, int max_available_bytes, String folder, String extended_folder);
	    static public native void Set_Display_Metrics(float height, float width, int bit_depth, float refresh_rate);
	    static public native void Set_Internal_Storage_Directory(String path, int available_bytes);
	    static public native void Set_App_Name(String app_name);
	    static public native void Set_Language(String language);
};
