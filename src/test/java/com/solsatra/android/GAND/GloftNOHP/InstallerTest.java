/*
 * Checks the installer's entry screens and rules: the device language, localized string ids, free
 * tries and the device-bound licence. It also checks drawn pixels, button highlight and click
 * sound, the exit question, music on focus changes, and the storage check. Cases launch a
 * GameInstaller through TestDevice, move it with taps at fixed screen points (Yes near x 260, No
 * near x 560 on the two-button screens) and assert mState, mTitleString, static media objects and
 * pixels read back through Start.screen. hasText is the shared check that a region holds white
 * text pixels and is also used by DownloadTest.
 */
package com.solsatra.android.GAND.GloftNOHP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;

import com.solsatra.android.GAND.GloftNOHP.utils.EncryptFile;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class InstallerTest extends TestDevice
{
	@Test
	public void launchAsksFirstQuestionInDeviceLanguage() throws Exception
	{
		// The default locale is set before the build, so the launch picks French and publishes it
		// in Nova.mCurrentLang.
		Locale.setDefault(Locale.FRANCE);
		GameInstaller installer = Robolectric.buildActivity(GameInstaller.class).setup().get();
		TestDevice.await(installer, GameInstaller.STATE_DOWNLOAD_FILES_QUESTION);
		assertEquals("Le jeu doit télécharger ses données avant la première partie. Les télécharger maintenant ?", installer.mTitleString);
		assertEquals(GameInstaller.LANG_FR, Nova.mCurrentLang);
		// Forcing STATE_FINALIZE and waiting for it ends the run in the finalizing state.
		installer.mState = GameInstaller.STATE_FINALIZE;
		TestDevice.await(installer, GameInstaller.STATE_FINALIZE);
	}

	@Test
	public void localizedIdIsEnglishIdPlus31PerLanguagePlusOne()
	{
		GameInstaller installer = new GameInstaller();
		int[][] ids = { { R.string.YES, R.string.YES_FR, R.string.YES_DE, R.string.YES_SP, R.string.YES_IT },
			{ R.string.AIRPLANE_MODE_ENABLE, R.string.AIRPLANE_MODE_ENABLE_FR, R.string.AIRPLANE_MODE_ENABLE_DE, R.string.AIRPLANE_MODE_ENABLE_SP, R.string.AIRPLANE_MODE_ENABLE_IT } };
		for(int[] id : ids)
			for(int lang = GameInstaller.LANG_EN; lang <= GameInstaller.LANG_IT; lang++)
			{
				// For each language from LANG_EN to LANG_IT, the English id must map to the id of
				// that language's resource, while FIRST_STRING maps to itself in every language.
				installer.mCurrentLang = lang;
				assertEquals(id[lang], installer.getLangStringIndex(id[0]));
				assertEquals(R.string.FIRST_STRING, installer.getLangStringIndex(R.string.FIRST_STRING));
			}
		// getLanguage takes three-letter language and country codes: Spanish gives LANG_SP,
		// Portuguese in Brazil gives LANG_BR, and Japanese or Dutch fall back to LANG_EN.
		assertEquals(GameInstaller.LANG_SP, installer.getLanguage("spa", "ESP"));
		assertEquals(GameInstaller.LANG_BR, installer.getLanguage("por", "BRA"));
		assertEquals(GameInstaller.LANG_EN, installer.getLanguage("jpn", "JPN"));
		assertEquals(GameInstaller.LANG_EN, installer.getLanguage("nld", "NLD"));
	}

	@Test
	public void freeTriesLetTwoLaunchesThroughThenAskForValidation() throws Exception
	{
		for(int launch = 1; launch <= 2; launch++)
			assertEquals(GameInstaller.STATE_DOWNLOAD_FILES_QUESTION, TestDevice.until(TestDevice.launch(), GameInstaller.STATE_DOWNLOAD_FILES_QUESTION, GameInstaller.STATE_PIRACY_ERROR));
		// After two launches the stored count byte must not read as a plain 2, so the count is not
		// kept in the clear.
		byte[] counter = Files.readAllBytes(new File(TestDevice.RMS + "armdkf.bin").toPath());
		assertNotEquals(2, counter[12]);

		GameInstaller third = TestDevice.launch();
		TestDevice.until(third, GameInstaller.STATE_DOWNLOAD_FILES_QUESTION, GameInstaller.STATE_PIRACY_ERROR);
		assertEquals(GameInstaller.STATE_PIRACY_ERROR, third.mState);
		assertEquals("This copy must be validated online. Connect to the Internet and start the game again.", third.mTitleString);
		// The piracy screen's single button at x 390 closes the installer without starting the
		// game.
		TestDevice.tap(third, 390, 390);
		assertEquals(GameInstaller.STATE_FINALIZE, third.mState);
		assertFalse(third.launchGame);
	}

	@Test
	public void licenceOfAnotherDeviceIsInvalidEvenWithDataInstalled() throws Exception
	{
		EncryptFile licence = new EncryptFile(TestDevice.RMS + "drwmfl.bin");
		// This id differs from Start.DEVICE_ID, so the licence belongs to another device. The
		// installer must reject it even with all data installed, and it never creates the
		// free-tries file.
		licence.write("358240059999990".getBytes());
		licence.close();
		GameInstaller installer = TestDevice.launch();
		TestDevice.install(installer);
		assertEquals(GameInstaller.STATE_PIRACY_ERROR, TestDevice.until(installer, GameInstaller.STATE_PIRACY_ERROR, GameInstaller.STATE_FINALIZE));
		assertEquals("The license of this copy is not valid on this device.", installer.mTitleString);
		assertFalse(new File(TestDevice.RMS + "armdkf.bin").exists());
	}

	@Test
	public void screensDrawLogoBoxTitleAndButtons()
	{
		GameInstaller installer = TestDevice.launch();
		TestDevice.until(installer, GameInstaller.STATE_SOLSATRA_LOGO);
		installer.update();
		Bitmap logo = Start.screen(installer);
		// The logo screen is black at its corner and has the logo colour at its centre.
		assertEquals(0xffd4a017, logo.getPixel(400, 240));
		assertEquals(0xff000000, logo.getPixel(20, 20));

		TestDevice.until(installer, GameInstaller.STATE_DOWNLOAD_FILES_QUESTION);
		Bitmap question = Start.screen(installer);
		assertEquals(0xff1e2a38, question.getPixel(20, 20));
		assertEquals(0xff35557a, question.getPixel(120, 200));
		// Both buttons show the normal blue at y 365, at x 140 and x 440. White pixels appear in
		// the title band and the Yes label, and none in the middle of the box.
		assertEquals(0xff1f5fa0, question.getPixel(140, 365));
		assertEquals(0xff1f5fa0, question.getPixel(440, 365));
		assertTrue(hasText(question, 100, 60, 700, 120));
		assertTrue(hasText(question, 136, 360, 388, 420));
		assertFalse(hasText(question, 100, 150, 700, 340));
	}

	/**
	 * Scans [left, right) × [top, bottom) row by row and returns on the first pixel whose RGB is
	 * pure white, ignoring alpha.
	 */
	static boolean hasText(Bitmap screen, int left, int top, int right, int bottom)
	{
		for(int y = top; y < bottom; y++)
			for(int x = left; x < right; x++)
				if((screen.getPixel(x, y) & 0xffffff) == 0xffffff)
					return true;
		return false;
	}

	@Test
	public void heldButtonHighlightsAndReleaseAnswersOnce()
	{
		Start.network(-1);
		GameInstaller installer = TestDevice.launch();
		TestDevice.until(installer, GameInstaller.STATE_DOWNLOAD_FILES_QUESTION);
		TestDevice.tap(installer, 260, 390);
		assertEquals(GameInstaller.STATE_NO_WIFI, installer.mState);
		installer.update();
		InstallerView view = GameInstaller.mView;

		// A press held at x 400 highlights the No button in orange at x 300 while Yes stays blue,
		// and yields no action until release.
		Start.touch(installer, 400, 390, false);
		assertEquals(GameInstaller.NO_ACTION, view.updateMenu());
		assertTrue(view.isNoButtonHighlighted);
		assertFalse(view.isYesButtonHighlighted);
		assertEquals(0xffe07b00, Start.screen(installer).getPixel(300, 365));
		assertEquals(0xff1f5fa0, Start.screen(installer).getPixel(40, 365));

		// The pool's play record is cleared, so only the release below is counted.
		shadowOf(GLMediaPlayer.mInstallerSoundPool).clearPlayed();
		Start.touch(installer, 650, 390, true);
		// The release yields ACTION_CANCEL exactly once and a second read gives NO_ACTION. It
		// plays raw_001 once and never raw_002.
		assertEquals(GameInstaller.ACTION_CANCEL, view.updateMenu());
		assertEquals(GameInstaller.NO_ACTION, view.updateMenu());
		assertTrue(shadowOf(GLMediaPlayer.mInstallerSoundPool).wasResourcePlayed(R.raw.raw_001));
		assertFalse(shadowOf(GLMediaPlayer.mInstallerSoundPool).wasResourcePlayed(R.raw.raw_002));
		assertEquals(1, shadowOf(GLMediaPlayer.mInstallerSoundPool).getResourcePlaybacks(R.raw.raw_001).size());
	}

	@Test
	public void noAsksWhetherToCloseAndNoThereAsksAgain()
	{
		GameInstaller installer = TestDevice.launch();
		TestDevice.until(installer, GameInstaller.STATE_DOWNLOAD_FILES_QUESTION);
		// No on the download question leads to the exit question; No there returns to the download
		// question, while Yes there finalizes without starting the game.
		TestDevice.tap(installer, 560, 390);
		assertEquals(GameInstaller.STATE_EXIT_QUESTION, installer.mState);
		assertEquals("The game cannot start without its data. Close the application?", installer.mTitleString);
		TestDevice.tap(installer, 560, 390);
		assertEquals(GameInstaller.STATE_DOWNLOAD_FILES_QUESTION, installer.mState);
		TestDevice.tap(installer, 560, 390);
		TestDevice.tap(installer, 260, 390);
		assertEquals(GameInstaller.STATE_FINALIZE, installer.mState);
		assertFalse(installer.launchGame);
	}

	@Test
	public void focusStopsInstallerMusicAndBringsItBackButOnLogo()
	{
		GameInstaller installer = TestDevice.launch();
		TestDevice.until(installer, GameInstaller.STATE_DOWNLOAD_FILES_QUESTION);
		assertTrue(GLMediaPlayer.mInstallerMusic[0].isPlaying());
		assertTrue(GLMediaPlayer.mInstallerMusic[0].isLooping());
		// Losing focus pauses the installer and stops the looping music, and regaining focus
		// restarts it.
		GameInstaller.mView.onWindowFocusChanged(false);
		assertFalse(GLMediaPlayer.mInstallerMusic[0].isPlaying());
		assertTrue(installer.isPaused);
		GameInstaller.mView.onWindowFocusChanged(true);
		assertTrue(GLMediaPlayer.mInstallerMusic[0].isPlaying());

		GameInstaller.mView.onWindowFocusChanged(false);
		// On the logo state, regaining focus must leave the music stopped.
		installer.mState = GameInstaller.STATE_SOLSATRA_LOGO;
		GameInstaller.mView.onWindowFocusChanged(true);
		assertFalse(GLMediaPlayer.mInstallerMusic[0].isPlaying());
	}

	@Test
	public void storageScreenNamesMegabytesNeededAndRetryGoesOnOnceThereIsRoom()
	{
		// Only 100 free blocks are reported, well below the 84 MB the title names, so the launch
		// stops at STATE_SOLVE_ERROR with a retry button.
		ShadowStatFs.registerStats(new File("/sdcard"), 1 << 20, 100, 100);
		GameInstaller installer = TestDevice.launch();
		TestDevice.until(installer, GameInstaller.STATE_SOLVE_ERROR);
		assertEquals("No SD card was found or it is too full. The game needs 84 MB of free space. Insert a card or free some space, then retry.", installer.mTitleString);
		assertTrue(hasText(Start.screen(installer), 136, 360, 388, 420));

		// A removed card keeps the retry on the same error screen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		TestDevice.tap(installer, 260, 390);
		assertEquals(GameInstaller.STATE_SOLVE_ERROR, installer.mState);

		// mounted again with room, at the path of an emulated card, which is not named sdcard
		File emulated = new File("/storage/emulated/0");
		ShadowEnvironment.setExternalStorageDirectory(emulated.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(emulated, 1 << 20, 1 << 19, 1 << 19);
		// Once a mounted card with room is reported, the retry reaches the download question,
		// which shows that the check follows the reported storage directory.
		TestDevice.tap(installer, 260, 390);
		assertEquals(GameInstaller.STATE_DOWNLOAD_FILES_QUESTION, installer.mState);
	}
}
