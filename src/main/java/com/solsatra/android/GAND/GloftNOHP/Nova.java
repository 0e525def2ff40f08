package com.solsatra.android.GAND.GloftNOHP;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * The game activity: it shows the native engine's GL view. The installer reads mThis to know the
 * game is running and hands its language over in mCurrentLang.
 */
public class Nova extends Activity
{
	public static Nova mThis = null;
	public static int m_bEnableKeyboard = 0;
	public static int mCurrentLang = GameInstaller.DEFAULT_LANG;

	NovaGLSurfaceView mGLView;

	static
	{
		System.loadLibrary("nova");
	}

	public static native void nativeInit();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mThis = this;
		m_bEnableKeyboard = getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS ? 1 : 0;
		mGLView = new NovaGLSurfaceView(this);
		setContentView(mGLView);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mGLView.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mGLView.onResume();
	}

	@Override
	protected void onDestroy()
	{
		mGLView.mRenderer.surfaceDestroyed(null);
		mThis = null;
		super.onDestroy();
	}
}
