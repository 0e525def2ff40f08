package com.solsatra.android.GAND.GloftNOHP;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import stubs.DownloadServer;

/**
 * README's start (mvn -Pstart test): launches the installer as the launcher does, on an 800x480
 * landscape device that has what a device has (the app's data folder, a card mounted at /sdcard
 * with free space, a device id, an active Wi-Fi network, and the download server stand-in on this
 * machine), waits for its first question, writes the screen to target/screen-0.png and prints the
 * state and the title it shows. -Dlang=fr gives the device another language; -Dsteps="network none,
 * tap 260 390, hold 400 390, focus off, focus on" are changes of the active network (wifi, mobile,
 * none), touches (down and up, or down only) and focus changes, each followed by the screen again.
 * Once the installer starts the game, the game opens and draws its first frame.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	public static final String DEVICE_ID = "358240051111110";

	/* The device a launch finds; the returned stand-in serves the data on this machine */
	public static DownloadServer device() throws Exception
	{
		new File("/data/data/com.solsatra.android.GAND.GloftNOHP/").mkdirs();
		File card = new File("/sdcard");
		card.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(card.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(card, 1 << 20, 1 << 19, 1 << 19);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		network(ConnectivityManager.TYPE_WIFI);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		GameInstaller tables = new GameInstaller();
		DownloadServer server = new DownloadServer(tables.mResourcesFiles, tables.mSoundFiles);
		server.serve(GameInstaller.SERVER_RESOURCE, tables.mResourcesFilesSize);
		server.serve(GameInstaller.SERVER_RESOURCE_HTC, tables.mResourcesATCFilesSize);
		GameInstaller.SERVER_URL = GameInstaller.SERVER_URL_HTC = server.url();
		return server;
	}

	/* The active data network: a ConnectivityManager type, or -1 for none */
	public static void network(int type)
	{
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/* A finger on the screen at x, y: down, then up unless it is held */
	public static void touch(GameInstaller installer, int x, int y, boolean release)
	{
		long now = SystemClock.uptimeMillis();
		installer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		if(release)
			installer.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/* The installer's screen as the device shows it */
	public static Bitmap screen(GameInstaller installer)
	{
		Bitmap bitmap = Bitmap.createBitmap(InstallerView.mWidth, InstallerView.mHeight, Bitmap.Config.ARGB_8888);
		GameInstaller.mView.draw(new Canvas(bitmap));
		return bitmap;
	}

	/* Whether the installer's state waits for the user, not for its own work */
	static boolean waits(GameInstaller installer)
	{
		switch(installer.mState)
		{
			case GameInstaller.STATE_SOLSATRA_LOGO: case GameInstaller.STATE_LANGUAGE_SELECTION:
			case GameInstaller.STATE_DOWNLOAD_FILES: case GameInstaller.STATE_FINALIZE:
			case GameInstaller.STATE_CHECK_EXTERNAL_STORAGE: case GameInstaller.STATE_FIND_WIFI:
				return false;
		}
		return true;
	}

	@Test
	public void start() throws Exception
	{
		String lang = System.getProperty("lang");
		if(lang != null)
		{
			RuntimeEnvironment.setQualifiers("+" + lang);
			Locale.setDefault(new Locale(lang));
		}
		DownloadServer server = device();
		GameInstaller installer = Robolectric.buildActivity(GameInstaller.class).setup().get();
		String[] steps = System.getProperty("steps", "").isEmpty() ? new String[0] : System.getProperty("steps").split(",");
		for(int step = 0; step <= steps.length; step++)
		{
			String[] word = step == 0 ? new String[] { "" } : steps[step - 1].trim().split("\\s+");
			if(word[0].equals("tap") || word[0].equals("hold"))
				touch(installer, Integer.parseInt(word[1]), Integer.parseInt(word[2]), word[0].equals("tap"));
			else if(word[0].equals("focus"))
				GameInstaller.mView.onWindowFocusChanged(word[1].equals("on"));
			else if(word[0].equals("network"))
				network(word[1].equals("wifi") ? ConnectivityManager.TYPE_WIFI : word[1].equals("mobile") ? ConnectivityManager.TYPE_MOBILE : -1);
			int state = installer.mState;
			for(long end = System.currentTimeMillis() + 180000; System.currentTimeMillis() < end && (installer.mState == state || !waits(installer)) && (word[0].equals("tap") || step == 0) && installer.mState != GameInstaller.STATE_FINALIZE; )
				Thread.sleep(100);
			Thread.sleep(300);
			File png = new File("target/screen-" + step + ".png");
			if(GameInstaller.mView != null)
				screen(installer).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
			Intent started = shadowOf(installer).getNextStartedActivity();
			System.out.println("[start] " + String.join(" ", word) + " -> state " + installer.mState + ": " + installer.mTitleString
				+ (GameInstaller.mView != null ? " (" + png + ")" : "") + (started != null ? " started " + started.getComponent().getClassName() : ""));
			if(started != null)
			{
				// the game opens; Robolectric has no EGL, so the GL thread's first part is done here
				NovaRenderer renderer = Robolectric.buildActivity(Nova.class, started).setup().get().mGLView.mRenderer;
				renderer.onSurfaceCreated(null, null);
				renderer.onSurfaceChanged(null, NovaGLSurfaceView.mDevice_W, NovaGLSurfaceView.mDevice_H);
				renderer.onDrawFrame(null);
			}
		}
		server.stop();
	}
}
