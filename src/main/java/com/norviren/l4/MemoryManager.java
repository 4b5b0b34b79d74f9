/*
 * Static checks of the external storage state and of the free bytes on external and internal
 * storage.
 */
package com.norviren.l4;

import android.os.Environment;
import android.os.StatFs;

/** Storage facts that SystemAndroid.Init hands to the engine. */
public class MemoryManager
{
	public static boolean externalMemoryAvailable()
	{
		// Any state other than removed counts, including unmounted or shared.
		return !Environment.MEDIA_REMOVED.equals(Environment.getExternalStorageState());
	}

	public static boolean isSDCardReadable()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean isSDCardWritable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static long getAvailableExternalMemorySize()
	{
		// Returns the free bytes available to the app, which may be fewer than all free bytes.
		return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
	}

	public static long getAvailableInternalMemorySize()
	{
		return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
	}
}
