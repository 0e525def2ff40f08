package com.solsatra.android.GAND.GloftNOHP;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import stubs.DownloadServer;

/* Each test on the device of README's start as a fresh install, and ways to run the installer on it */
abstract class TestDevice
{
	static final String DATA = "/sdcard/solsatra/games/nova/";
	static final String RMS = "/data/data/com.solsatra.android.GAND.GloftNOHP/";

	DownloadServer server;

	@Before
	public void freshInstall() throws Exception
	{
		delete(new File("/sdcard/solsatra"));
		new File(RMS + "armdkf.bin").delete();
		new File(RMS + "drwmfl.bin").delete();
		GameInstaller.cleanTouch();
		server = Start.device();
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	static void delete(File file)
	{
		File[] children = file.listFiles();
		if(children != null)
			for(File child : children)
				delete(child);
		file.delete();
	}

	/* Every data file at its listed size, but those named, and every sound; sounds.zip is an archive
	   (with no entries), since the installer unzips it again after each download */
	static void install(GameInstaller installer, String... missing) throws Exception
	{
		new File(DATA + "sounds").mkdirs();
		for(int i = 0; i < installer.mResourcesFiles.length; i++)
			if(!Arrays.asList(missing).contains(installer.mResourcesFiles[i]))
				try(RandomAccessFile file = new RandomAccessFile(DATA + installer.mResourcesFiles[i], "rw"))
				{
					file.setLength(installer.mCurrentResourcesFilesSize[i]);
					if(installer.mResourcesFiles[i].equals("sounds.zip"))
					{
						file.seek(file.length() - 22);
						file.writeInt(0x504b0506);
					}
				}
		for(String sound : installer.mSoundFiles)
			new File(DATA + "sounds/" + sound + ".glsnd").createNewFile();
	}

	/* The launcher's activity whose state machine the test drives itself (no thread, no exit) */
	static GameInstaller launch()
	{
		GameInstaller installer = Robolectric.buildActivity(GameInstaller.class).create().get();
		GameInstaller.mView.layout(0, 0, 800, 480);
		installer.mState = GameInstaller.STATE_LANGUAGE_SELECTION;
		installer.launchGame = true;
		return installer;
	}

	/* Runs the state machine until it reaches one of the states */
	static int until(GameInstaller installer, int... states)
	{
		for(int i = 0; i < 3000; i++)
		{
			for(int state : states)
				if(installer.mState == state)
					return state;
			installer.update();
		}
		fail("state " + installer.mState + ", not " + Arrays.toString(states));
		return -1;
	}

	/* A tap, then the frame of the state machine that answers it */
	static void tap(GameInstaller installer, int x, int y)
	{
		Start.touch(installer, x, y, true);
		installer.update();
	}

	/* Taps until the installer's own thread leaves its state: a tap that lands between its reading of
	   the touch and its cleanTouch is lost, as on a device */
	static void answer(GameInstaller installer, int x, int y) throws InterruptedException
	{
		int state = installer.mState;
		for(int i = 0; i < 100 && installer.mState == state; i++)
		{
			Start.touch(installer, x, y, true);
			Thread.sleep(100);
		}
	}

	/* Waits for the installer's own thread to reach the state */
	static void await(GameInstaller installer, int state) throws InterruptedException
	{
		for(long end = System.currentTimeMillis() + 120000; installer.mState != state; Thread.sleep(50))
			if(System.currentTimeMillis() > end)
				fail("state " + installer.mState + ", not " + state);
	}
}
