/*
 * Drives the installer's download screens end to end against the local DownloadServer, with data
 * files written, removed or served as each case needs. Each case launches or builds a
 * GameInstaller and waits for or taps its way through states using the TestDevice helpers. It then
 * asserts the state, the title text, screen pixels, file sizes, the activity it starts and the
 * Wi-Fi receiver. Static installer fields such as SERVER_URL and mbUseATC are set here and persist
 * between cases, so a case that changes one sets it back.
 */
package com.solsatra.android.GAND.GloftNOHP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

import stubs.DownloadServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends TestDevice
{
	/**
	 * Reads the first length bytes of a file under TestDevice.DATA with a single read; if the file
	 * is shorter, the remaining bytes stay zero.
	 */
	static byte[] head(String name, int length) throws Exception
	{
		byte[] head = new byte[length];
		try(FileInputStream in = new FileInputStream(TestDevice.DATA + name))
		{
			in.read(head);
		}
		return head;
	}

	static void gameStarted(GameInstaller installer) throws InterruptedException
	{
		// Polls for up to 600 × 50 ms = 30 s until the installer finishes. The next started intent
		// must then name GameInstaller.GAME_ACTIVITY; if nothing was started, the call on a null
		// intent fails the test.
		for(int i = 0; i < 600 && !installer.isFinishing(); i++)
			Thread.sleep(50);
		Intent started = shadowOf(installer).getNextStartedActivity();
		assertEquals(GameInstaller.GAME_ACTIVITY, started.getComponent().getClassName());
	}

	@Test
	public void yesInstallsMissingFilesThenTapStartsGameAndRelaunchGoesStraightToIt() throws Exception
	{
		// The 37531 'k' bytes go into editor.pack, while NOVA.mp4 is written empty. The loop below
		// then expects every file at its table size, and the untouched editor.pack bytes show that
		// a complete file is kept rather than fetched again.
		byte[] own = new byte[37531];
		Arrays.fill(own, (byte) 'k');
		new File(TestDevice.DATA).mkdirs();
		for(String name : new String[] { "editor.pack", "NOVA.mp4" })
			try(FileOutputStream out = new FileOutputStream(TestDevice.DATA + name))
			{
				out.write(own, 0, name.equals("NOVA.mp4") ? 0 : own.length);
			}

		GameInstaller installer = Robolectric.buildActivity(GameInstaller.class).setup().get();
		TestDevice.await(installer, GameInstaller.STATE_DOWNLOAD_FILES_QUESTION);
		TestDevice.answer(installer, 260, 390);
		TestDevice.await(installer, GameInstaller.STATE_DOWNLOAD_FILES_SUCCESFUL);

		// The file's name is the assertion message, so a failure names the file whose length
		// differs from mResourcesFilesSize.
		for(int i = 0; i < installer.mResourcesFiles.length; i++)
			assertEquals(installer.mResourcesFiles[i], installer.mResourcesFilesSize[i], new File(TestDevice.DATA + installer.mResourcesFiles[i]).length());
		assertArrayEquals(own, head("editor.pack", own.length));
		// The served content of each file begins with its own name and a newline, which is why
		// these heads are known.
		assertArrayEquals("NOVA.mp4\nNOVA".getBytes(), head("NOVA.mp4", 13));
		assertArrayEquals("weapon_shotgun.pack\n".getBytes(), head("weapon_shotgun.pack", 20));
		for(String sound : installer.mSoundFiles)
			assertTrue(sound, new File(TestDevice.DATA + "sounds/" + sound + ".glsnd").exists());

		// A tap on the success screen must start the game. A second launch, with all data present,
		// must go straight to the game without ever setting a title.
		TestDevice.answer(installer, 400, 240);
		gameStarted(installer);

		GameInstaller relaunch = Robolectric.buildActivity(GameInstaller.class).setup().get();
		gameStarted(relaunch);
		assertEquals(null, relaunch.mTitleString);
	}

	@Test
	public void withoutWifiThe3GPathConfirmsSizeAndDownloadsOverCarrier() throws Exception
	{
		TestDevice.install(new GameInstaller(), "ad.png", "editor.pack");
		// A mobile network is active but no Wi-Fi, so answering Yes leads to the three-way choice
		// whose buttons are centred at x 150, 400 and 650.
		Start.network(ConnectivityManager.TYPE_MOBILE);
		GameInstaller installer = TestDevice.launch();
		TestDevice.until(installer, GameInstaller.STATE_DOWNLOAD_FILES_QUESTION);
		TestDevice.tap(installer, 260, 390);
		assertEquals(GameInstaller.STATE_NO_WIFI, installer.mState);
		assertEquals("No Wi-Fi connection was found. Download over Wi-Fi or over the 3G network?", installer.mTitleString);
		Bitmap choice = Start.screen(installer);
		for(int x : new int[] { 150, 400, 650 })
			assertTrue(InstallerTest.hasText(choice, x - 90, 370, x + 90, 410));

		// The middle button (x 400) picks the carrier network, and Yes at 260 confirms the size.
		TestDevice.tap(installer, 400, 390);
		assertEquals(GameInstaller.STATE_CONFIRM_3G, installer.mState);
		assertEquals("Downloading 89KB over your carrier network may cost you data charges. Continue?", installer.mTitleString);
		TestDevice.tap(installer, 260, 390);
		assertEquals(GameInstaller.STATE_DOWNLOAD_FILES, installer.mState);
		assertEquals("Downloading 91KB of game data over your carrier network. Please wait.", installer.mTitleString);
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
		// Downloading over the carrier must not switch Wi-Fi on.
		assertFalse(wifi.isWifiEnabled());

		TestDevice.until(installer, GameInstaller.STATE_DOWNLOAD_FILES);
		// After two more updates the progress bar at y 430 is green at x 165 but still dark at x
		// 600, so it is only partly filled.
		installer.update();
		installer.update();
		Bitmap half = Start.screen(installer);
		assertEquals(0xff3cb043, half.getPixel(165, 430));
		assertEquals(0xff0a0f14, half.getPixel(600, 430));
		TestDevice.until(installer, GameInstaller.STATE_DOWNLOAD_FILES_SUCCESFUL);
		assertEquals(54081, new File(TestDevice.DATA + "ad.png").length());
	}

	@Test
	public void noDataNetworkAndAirplaneModeHaveTheirScreens() throws Exception
	{
		TestDevice.install(new GameInstaller(), "ad.png");
		// With airplane mode on, the launch may stop at either state; the assertion requires the
		// airplane screen.
		ShadowSettings.setAirplaneMode(true);
		GameInstaller installer = TestDevice.launch();
		TestDevice.until(installer, GameInstaller.STATE_AIRPLANE_MODE_ENABLE, GameInstaller.STATE_DOWNLOAD_FILES_QUESTION);
		assertEquals(GameInstaller.STATE_AIRPLANE_MODE_ENABLE, installer.mState);
		assertEquals("Airplane mode is on. Turn it off to download the game data, then press OK.", installer.mTitleString);

		ShadowSettings.setAirplaneMode(false);
		// Airplane mode off but still no network: Yes leads to the Wi-Fi choice, and choosing the
		// carrier network (x 400) and then confirming gives the no-data screen.
		Start.network(-1);
		TestDevice.tap(installer, 260, 390);
		assertEquals(GameInstaller.STATE_NO_WIFI, installer.mState);
		installer.update();
		TestDevice.tap(installer, 400, 390);
		TestDevice.tap(installer, 260, 390);
		assertEquals(GameInstaller.STATE_NO_DATA_CONNECTION_FOUND, installer.mState);
		assertEquals("No data network is available. Look for a Wi-Fi network instead?", installer.mTitleString);
	}

	@Test
	public void unreachableServerCountsAsNoWifiAndMissingMasterFileAsRetryUntilItIsThere() throws Exception
	{
		GameInstaller tables = new GameInstaller();
		TestDevice.install(tables, "ad.png");
		// With the server stopped, a download attempt that cannot reach it is reported as the
		// no-Wi-Fi screen.
		server.stop();
		GameInstaller installer = TestDevice.launch();
		TestDevice.until(installer, GameInstaller.STATE_DOWNLOAD_FILES_QUESTION);
		TestDevice.tap(installer, 260, 390);
		assertEquals(GameInstaller.STATE_NO_WIFI, installer.mState);

		// The new server answers but serves no tables yet, so choosing Wi-Fi (x 160) ends in
		// STATE_ERROR with STATUS_FILE_NOT_FOUND.
		server = new DownloadServer(tables.mResourcesFiles, tables.mSoundFiles);
		GameInstaller.SERVER_URL = GameInstaller.SERVER_URL_HTC = server.url();
		installer.update();
		TestDevice.tap(installer, 160, 390);
		assertEquals("Turning on Wi-Fi and looking for a network...", installer.mTitleString);
		TestDevice.until(installer, GameInstaller.STATE_ERROR);
		assertEquals(GameInstaller.STATUS_FILE_NOT_FOUND, installer.mStatus);
		assertEquals("The download failed. Do you want to try again?", installer.mTitleString);

		// Once both tables are served, retrying with Yes completes the download.
		server.serve(GameInstaller.SERVER_RESOURCE, tables.mResourcesFilesSize);
		server.serve(GameInstaller.SERVER_RESOURCE_HTC, tables.mResourcesATCFilesSize);
		TestDevice.tap(installer, 260, 390);
		TestDevice.until(installer, GameInstaller.STATE_DOWNLOAD_FILES_SUCCESFUL);
		assertEquals(54081, new File(TestDevice.DATA + "ad.png").length());
	}

	@Test
	public void htcDeviceInstallsTheAtcPackageFromItsOwnFile() throws Exception
	{
		ShadowBuild.setManufacturer("HTC");
		try
		{
			GameInstaller installer = TestDevice.launch();
			TestDevice.install(installer, "editor.pack");
			// An empty SERVER_RESOURCE table means editor.pack can only come from the HTC table.
			// Its final length of 47307 bytes shows which table was used.
			server.serve(GameInstaller.SERVER_RESOURCE, new int[0]);
			TestDevice.until(installer, GameInstaller.STATE_DOWNLOAD_FILES_QUESTION);
			TestDevice.tap(installer, 260, 390);
			TestDevice.until(installer, GameInstaller.STATE_DOWNLOAD_FILES_SUCCESFUL);
			assertEquals(47307, new File(TestDevice.DATA + "editor.pack").length());
		}
		finally
		{
			// mbUseATC is static, so it is cleared here to keep the HTC choice from carrying into
			// later cases.
			GameInstaller.mbUseATC = false;
		}
	}

	/* With ad.png missing and no data network, the answer Yes to waiting for Wi-Fi: the installer waits in the background */
	static GameInstaller waitingForWifi() throws Exception
	{
		TestDevice.install(new GameInstaller(), "ad.png");
		Start.network(-1);
		GameInstaller installer = TestDevice.launch();
		TestDevice.until(installer, GameInstaller.STATE_DOWNLOAD_FILES_QUESTION);
		// The state is set directly to reach the wait-for-Wi-Fi question without going through the
		// screens that normally lead to it.
		installer.mState = GameInstaller.STATE_CONFIRM_WATTING_FOR_WIFI;
		TestDevice.tap(installer, 260, 390);
		installer.update();
		assertEquals(GameInstaller.STATE_WATTING_FOR_WIFI, installer.mState);
		assertTrue(installer.m_bDownloadBackground);
		return installer;
	}

	@Test
	public void waitingForWifiInBackgroundDownloadsWhenWifiArrives() throws Exception
	{
		GameInstaller installer = waitingForWifi();
		Start.network(ConnectivityManager.TYPE_WIFI);
		// The broadcast arrives only once Wi-Fi is active. Idling the main looper runs the
		// receiver, which must start the download and drop its listener.
		installer.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		TestDevice.await(installer, GameInstaller.STATE_DOWNLOAD_FILES);
		assertEquals(null, installer.wifiChangeListener);
	}

	@Test
	public void wifiSearchInBackgroundLeavesMainThreadFreeAndEndsWithCancelOrDestroy() throws Exception
	{
		GameInstaller installer = waitingForWifi();
		long start = System.currentTimeMillis();
		// Without Wi-Fi the broadcast starts a scan. Handling it must return within 3 s, so the
		// scan does not block the main thread.
		installer.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(System.currentTimeMillis() - start < 3000);
		assertTrue(installer.m_bScanningWifi);

		TestDevice.tap(installer, 400, 390);
		assertEquals(GameInstaller.STATE_NO_WIFI, installer.mState);
		assertEquals(null, installer.wifiChangeListener);
		// After the cancel (x 400), the scan flag must clear within 100 × 50 ms = 5 s, and its end
		// must leave the state at NO_WIFI.
		for(int i = 0; i < 100 && installer.m_bScanningWifi; i++)
			Thread.sleep(50);
		assertFalse(installer.m_bScanningWifi);
		assertEquals(GameInstaller.STATE_NO_WIFI, installer.mState);

		// Back in the waiting state, one update and then onDestroy must leave no receiver
		// registered for the network broadcast.
		installer.mState = GameInstaller.STATE_WATTING_FOR_WIFI;
		installer.update();
		installer.onDestroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)).isEmpty());
	}
}
