/*
 * Drives the native game from the GL thread. When the surface is created it sets up the resource
 * loader, media player and Nova. It then blocks until NovaGLSurfaceView reports a size, and starts
 * native code with that size. Each frame updates the media player and then renders natively.
 */
package com.solsatra.android.GAND.GloftNOHP;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class NovaRenderer implements GLSurfaceView.Renderer 
{
	public final static boolean DEBUG = false;
	public final static boolean LIMIT_FPS = false;
	public final static int FPS = 30;
	/**
	 * Integer division: 1000 / 30 gives 33 ms.
	 */
	public final static int FRAME_TIME = 1000 / FPS;
	
	/**
	 * Read by GLResLoader.init, so the constructor must run before the surface is created.
	 */
	public static Context mContext = null;

	private static native void nativeResize(int width, int height);
	private static native void nativeRender();
    private native void nativeInit(int _keyboard, int _screenCount, int screenWidth, int screenHeight, int mLang);	
    private native void nativeDestroy();
    private native void nativeGetJNIEnv();

    public NovaRenderer(Context context)
    {
    	/* constructor must be called just once! */
    	mContext = context;
	}

    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {	
    	// The order matters here, because GLResLoader.init reads mContext and the later steps may
    	// load resources through it.
    	nativeGetJNIEnv();
    	GLResLoader.init();
    	GLMediaPlayer.init();
    	Nova.nativeInit();
    	
		/* wait for surface to get its width and height*/
		while (NovaGLSurfaceView.mDevice_W==-1 || NovaGLSurfaceView.mDevice_H ==-1)
		{
			try
			{
				Thread.sleep(50);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		// Passes the keyboard flag, a screen count of one, the published view size and the current
		// language.
		nativeInit(Nova.m_bEnableKeyboard, 1, NovaGLSurfaceView.mDevice_W, NovaGLSurfaceView.mDevice_H,Nova.mCurrentLang);
	}

	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		nativeResize(width, height);
	}

	public void surfaceDestroyed(GL10 gl)
	{
		nativeDestroy();
	}
	
	/**
	 * The media player is updated before each native render.
	 */
	public void onDrawFrame(GL10 gl)
	{
		GLMediaPlayer.update();
		nativeRender();		
	}
}
