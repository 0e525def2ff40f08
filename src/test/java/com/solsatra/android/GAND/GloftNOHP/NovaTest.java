/*
 * Runs the game activity under Robolectric on top of TestDevice's fresh install, with System.out
 * captured so that each engine call the game prints can be checked as text. startGame goes from
 * the installer's launch through to a created GL surface. The tests then drive the renderer
 * directly and reach GLResLoader and GLMediaPlayer statics, many of them private, through call().
 * They assert returned values, static arrays and the order of the printed calls. endGame destroys
 * the activity unless a test already did, then restores System.out.
 */
package com.solsatra.android.GAND.GloftNOHP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NovaTest extends TestDevice
{
	static final String SOUNDS = TestDevice.DATA + "sounds/";

	/**
	 * Receives every printed engine call; tests use indexOf to check order and endsWith to check
	 * which call came last.
	 */
	ByteArrayOutputStream engine = new ByteArrayOutputStream();
	/**
	 * The real stream, kept so endGame can put it back.
	 */
	PrintStream out = System.out;
	ActivityController<Nova> game;

	/* The installer's language, then the game as the installer starts it, its GL thread's first part done here */
	@Before
	public void startGame() throws Exception
	{
		// freshInstall, which JUnit runs before this subclass method, deleted /sdcard/solsatra, so
		// sound() needs this directory recreated.
		new File(SOUNDS).mkdirs();
		// Autoflush pushes each printed line into the buffer at once, so assertions never miss a
		// call still held in the stream.
		System.setOut(new PrintStream(engine, true));
		// Set before the installer and game start; the tests expect lang=4 in the engine init and
		// the Italian "Annulla" for CANCEL_IT.
		Locale.setDefault(Locale.ITALY);
		TestDevice.launch().update();
		// setup() runs the activity through create, start and resume, the way the installer's
		// intent would open it.
		game = Robolectric.buildActivity(Nova.class, new Intent().setClassName(GameInstaller.GAME_PACKAGE, GameInstaller.GAME_ACTIVITY)).setup();
		// No GL thread runs here, so the renderer's surface callback is called by hand; the GL
		// arguments are unused by what the tests check.
		game.get().mGLView.mRenderer.onSurfaceCreated(null, null);
	}

	@After
	public void endGame()
	{
		// mThis is null once a test has destroyed the game itself, as the first test does;
		// destroying it twice is skipped.
		if(Nova.mThis != null)
			game.pause().stop().destroy();
		System.setOut(out);
	}

	/* A method of the engine's surface, called as JNI calls it */
	static Object call(Class<?> owner, String name, Object... args) throws Exception
	{
		// Matches on name and argument count only and takes the first match; boxed arguments are
		// unboxed by invoke, and only static methods work because the receiver is null.
		for(Method method : owner.getDeclaredMethods())
			if(method.getName().equals(name) && method.getParameterCount() == args.length)
			{
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		throw new NoSuchMethodException(name);
	}

	static String sound(int id, String name) throws Exception
	{
		// The id must be registered first, so the media player can map it to the file created
		// next.
		call(GLMediaPlayer.class, "registerSoundFile", id, name);
		new FileOutputStream(SOUNDS + name + ".glsnd").close();
		return SOUNDS + name + ".glsnd";
	}

	@Test
	public void gameInitsEngineWithKeyboardSizeAndLanguageThenRendersAndEnds()
	{
		Nova nova = game.get();
		assertSame(nova, Nova.mThis);
		assertSame(nova.mGLView, ((ViewGroup) nova.findViewById(android.R.id.content)).getChildAt(0));
		NovaRenderer renderer = nova.mGLView.mRenderer;
		renderer.onSurfaceChanged(null, 800, 480);
		renderer.onDrawFrame(null);
		String calls = engine.toString();
		// The sound count is read only after the resource loader is initialised, and the renderer
		// init with size and language comes after Nova's own init.
		assertTrue(calls, calls.indexOf("GLResLoader.nativeInit(0)") < calls.indexOf("GLMediaPlayer.nativeGetTotalSounds() = 512"));
		assertTrue(calls, calls.indexOf("Nova.nativeInit()") < calls.indexOf("NovaRenderer.nativeInit(keyboard=0, screens=1, width=800, height=480, lang=4)"));
		assertTrue(calls, calls.contains("NovaRenderer.nativeResize(800, 480)\nengine: NovaRenderer.nativeRender()"));
		// The 512 reported by the engine becomes the player's source limit.
		assertEquals(512, GLMediaPlayer.mSourceMAX);

		GameInstaller again = Robolectric.buildActivity(GameInstaller.class).create().get();
		// With the game running, a second installer shows nothing.
		assertEquals(0, ((ViewGroup) again.findViewById(android.R.id.content)).getChildCount());

		game.pause().stop().destroy();
		assertTrue(engine.toString().endsWith("engine: NovaRenderer.nativeDestroy()\n"));
		assertNull(Nova.mThis);
	}

	@Test
	public void engineReadsDataFilesSoundRawsStringsAndRawResources() throws Exception
	{
		byte[] data = new byte[300];
		for(int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		new File(TestDevice.DATA + "data").mkdirs();
		try(FileOutputStream file = new FileOutputStream(TestDevice.DATA + "data/Level1.bin"))
		{
			file.write(data);
		}
		// A ".//" prefix, and below spaces around "./", lead to the same file.
		assertArrayEquals(data, GLResLoader.getResourceFull(".//data/Level1.bin"));
		assertEquals(300, call(GLResLoader.class, "getResourceLength", " ./data/Level1.bin "));
		// A missing file gives null bytes, length 0 and a null slice.
		assertNull(GLResLoader.getResourceFull("data/Level2.bin"));
		assertEquals(0, call(GLResLoader.class, "getResourceLength", "data/Level2.bin"));
		assertNull(call(GLResLoader.class, "getResourceBytes", "data/Level2.bin", 2, 4));

		byte[] music = (byte[]) call(GLResLoader.class, "getSoundRaw", 0);
		assertArrayEquals(GLResLoader.getRawResource(R.raw.raw_000, game.get()), music);
		assertEquals(music.length, call(GLResLoader.class, "getResourceLengthSoundRaw", 0));
		assertEquals('R', GLResLoader.getSoundRawIS(2).read());
		assertNull(call(GLResLoader.class, "getSoundRaw", 3));
		assertEquals("Annulla", GLResLoader.getString(R.string.CANCEL_IT, game.get()));
		assertEquals("font 22 ffffff", new String(GLResLoader.getResourceFull(R.raw.font_menu)).split("\n")[1]);
		assertNull(GLResLoader.getResourceFull(R.raw.serialkey));
	}

	@Test
	public void engineSoundsMusicVoiceAndMovie() throws Exception
	{
		String effect = sound(7, "sfx_a");
		GLMediaPlayer.playSound(7, 0.5f, 1.5f);
		assertEquals(1000, GLMediaPlayer.mSoundDuration[7]);
		assertTrue(new File(effect).exists());
		// An effect plays from the .glsnd itself, with no .ogg copy, at the left volume given.
		assertFalse(new File(SOUNDS + "sfx_a.ogg").exists());
		assertEquals(0.5f, shadowOf(GLMediaPlayer.mSoundPool).getPathPlaybacks(effect).get(0).leftVolume, 0);
		assertEquals(0, call(GLMediaPlayer.class, "isSoundLoaded", 7, 0));
		assertEquals(true, call(GLMediaPlayer.class, "isSoundPlaying", 7));
		assertEquals(1000, call(GLMediaPlayer.class, "getVoiceDuration", 7));

		sound(8, "m_a");
		GLMediaPlayer.loadMusic(8);
		assertEquals(0, call(GLMediaPlayer.class, "isMusicLoaded", 8));
		// Loop flag 1 makes the player loop.
		GLMediaPlayer.playMusic(8, 1f, 1);
		assertTrue(GLMediaPlayer.mMusic[8].isLooping());
		assertEquals(true, call(GLMediaPlayer.class, "isMediaPlaying", 8));
		GLMediaPlayer.pauseMusic(8);
		assertFalse(GLMediaPlayer.mMusic[8].isPlaying());
		call(GLMediaPlayer.class, "resumeMusic", 8, 1f);
		assertTrue(GLMediaPlayer.mMusic[8].isPlaying());
		call(GLMediaPlayer.class, "stopMusic", 8);
		// After stopMusic the track counts as not loaded (-1).
		assertEquals(-1, call(GLMediaPlayer.class, "isMusicLoaded", 8));
		GLMediaPlayer.playMusic(8, 1f, 0);
		assertTrue(GLMediaPlayer.mMusic[8].isPlaying());
		sound(12, "m_c");
		GLMediaPlayer.loadMusic(12);
		// Completion of track 8 is reported to the engine, while track 12 stays prepared.
		shadowOf(GLMediaPlayer.mMusic[8]).invokeCompletionListener();
		assertTrue(engine.toString().endsWith("engine: GLMediaPlayer.nativeSetStopOnMusic(8)\n"));
		assertEquals(GLMediaPlayer.STATE_PLAYBACK_COMPLETED, GLMediaPlayer.mMusicState[8].mState);
		assertEquals(GLMediaPlayer.STATE_PREPARED, GLMediaPlayer.mMusicState[12].mState);
		call(GLMediaPlayer.class, "unloadMusic", 8);
		assertNull(GLMediaPlayer.mMusic[8]);

		String voice = sound(11, "FPS_CS1");
		GLMediaPlayer.playSoundAsync(11, 1f);
		assertEquals(1000, GLMediaPlayer.mSoundDuration[11]);
		// A voice does get an .ogg copy, which stopVoice deletes while keeping the .glsnd.
		assertTrue(new File(SOUNDS + "FPS_CS1.ogg").exists());
		call(GLMediaPlayer.class, "stopVoice");
		assertTrue(new File(voice).exists());
		assertFalse(new File(SOUNDS + "FPS_CS1.ogg").exists());

		// A movie is handed to an outside viewer through an ACTION_VIEW intent for the data
		// directory file.
		call(GLMediaPlayer.class, "loadMovie", "NOVA.mp4");
		Intent movie = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, movie.getAction());
		assertEquals("video/*", movie.getType());
		assertEquals(TestDevice.DATA + "NOVA.mp4", movie.getData().toString());
	}

	@Test
	public void focusLossSuspendsAudioAndPausesEngineThenResumeBringsItBack() throws Exception
	{
		sound(9, "m_b");
		GLMediaPlayer.playMusic(9, 0.8f, 1);
		sound(10, "sfx_b");
		GLMediaPlayer.loadSound(10);
		int handle = GLMediaPlayer.mSoundSource[10];
		assertTrue(handle >= 0);

		// Losing focus pauses the engine, releases the music player but remembers it as paused,
		// and moves the sound's handle into mSuspendLoadSound.
		game.get().mGLView.onWindowFocusChanged(false);
		assertTrue(engine.toString().endsWith("engine: NovaGLSurfaceView.nativePause()\n"));
		assertNull(GLMediaPlayer.mMusic[9]);
		assertEquals(GLMediaPlayer.STATE_PAUSED, GLMediaPlayer.mMusicState[9].mState);
		assertEquals(handle, GLMediaPlayer.mSuspendLoadSound[10]);
		assertEquals(-1, GLMediaPlayer.mSoundSource[10]);

		// Regaining focus only resumes the engine; audio returns through GLMediaPlayer.resume(),
		// and music plays again only after resumeAllMusic, still looping.
		game.get().mGLView.onWindowFocusChanged(true);
		assertTrue(engine.toString().endsWith("engine: NovaGLSurfaceView.nativeResume()\n"));
		GLMediaPlayer.resume();
		assertNotNull(GLMediaPlayer.mMusic[9]);
		assertTrue(GLMediaPlayer.mSoundSource[10] >= 0);
		call(GLMediaPlayer.class, "resumeAllMusic", 1f);
		assertTrue(GLMediaPlayer.mMusic[9].isPlaying());
		assertTrue(GLMediaPlayer.mMusic[9].isLooping());
	}
}
