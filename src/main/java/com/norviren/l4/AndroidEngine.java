/*
 * Forwards the GL surface's lifecycle and each frame to static native methods from the renderer,
 * which runs on the GL thread. Key and focus input reach that same thread through queueEvent, so
 * the native side receives every call on one thread, in order.
 */
package com.norviren.l4;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** The engine's view: its renderer and its input reach the native engine on the GL thread. */
public class AndroidEngine extends GLSurfaceView
{
	public AndroidEngine(Context context)
	{
		super(context);
		// GLSurfaceView takes its renderer once, before the view is attached; setting it starts
		// the GL thread.
		setRenderer(new Renderer()
		{
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config)
			{
				On_Surface_Created();
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height)
			{
				On_Surface_Changed(width, height);
			}

			@Override
			public void onDrawFrame(GL10 gl)
			{
				On_Draw_Frame();
			}
		});
	}

	/** Virtual key codes: back 0, menu 1, home 2, search 3, delete 4, return 5. */
	public void VirtualKeyPressed(final int virtual_key)
	{
		// The key code is captured as final for the Runnable, which runs later on the GL thread.
		queueEvent(new Runnable()
		{
			@Override public void run()
			{
				On_Virtual_Key_Pressed(virtual_key);
			}
		});
	}

	public void KeyPressed(final int unicode_char)
	{
		queueEvent(new Runnable()
		{
			@Override public void run()
			{
				On_Key_Pressed(unicode_char);
			}
		});
	}

	public void onAcquireFocus()
	{
		queueEvent(new Runnable()
		{
			@Override public void run()
			{
				On_Acquire_Focus();
			}
		});
	}

	static public native void On_Surface_Created();
	static public native void On_Surface_Changed(int width, int height);
	static public native void On_Draw_Frame();
	static public native void On_Virtual_Key_Pressed(int virtual_key);
	static public native void On_Key_Pressed(int unicode_char);
	static public native void On_Acquire_Focus();
}
