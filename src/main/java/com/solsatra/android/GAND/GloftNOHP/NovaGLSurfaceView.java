/*
 * GL view that hosts a NovaRenderer. It forwards window focus changes to native pause and resume,
 * and publishes its size in static fields that the renderer waits on before native initialization.
 */
package com.solsatra.android.GAND.GloftNOHP;

import android.content.Context;
import android.opengl.GLSurfaceView;

class NovaGLSurfaceView extends GLSurfaceView
{
	NovaRenderer mRenderer;
	// Written on the UI thread and read by the GL thread's wait in NovaRenderer.onSurfaceCreated.
	public static volatile int mDevice_W = -1;
	public static volatile int mDevice_H = -1;

	private native void nativeResume();

	private native void nativePause();

	public NovaGLSurfaceView(Context context) 
	{
		super(context);

		mRenderer = new NovaRenderer(context);
		setRenderer(mRenderer);
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus)
			nativeResume();
		else
		{
			// The media player is suspended before native code pauses.
			GLMediaPlayer.suspend();
			nativePause();
		}
	}

	@Override
	public void onSizeChanged (int w, int h, int oldw, int oldh)
	{
		// The first size change releases the wait loop in NovaRenderer.onSurfaceCreated.
		mDevice_W = w;
		mDevice_H = h;
	}
}
