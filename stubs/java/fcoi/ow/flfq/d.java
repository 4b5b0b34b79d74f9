package fcoi.ow.flfq;

import android.app.Activity;

/** Stand-in for obfuscated outside code that no registry serves: L4Activity.onCreate calls it first; it does nothing. */
public class d
{
	public static void c(Activity activity)
	{
	}
}
