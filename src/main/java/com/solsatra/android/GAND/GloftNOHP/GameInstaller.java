/*
 * Keeps the game's resource files on external storage complete, downloads any missing ones from
 * one compressed archive stream, then starts the game activity. onStart starts a thread running
 * run(), which paints the InstallerView and calls update() about every 33 ms. update() is a state
 * machine over mState, and over mSubstate while downloading: it checks the license, validates
 * files and free space, asks the user through menu actions, brings up Wi-Fi and downloads. Touches
 * are stored in static fields for update() to read. A Wi-Fi receiver runs activateWifi on its own
 * thread under the same monitor as update().
 */
package com.solsatra.android.GAND.GloftNOHP;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.solsatra.android.GAND.GloftNOHP.utils.EncryptFile;
import com.solsatra.android.GAND.GloftNOHP.utils.HttpClient;
import com.solsatra.android.GAND.GloftNOHP.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Implements Runnable so that the activity itself is the body of the installer thread started in
 * onStart.
 */
public class GameInstaller extends Activity implements Runnable
{
	private static final boolean DEBUG = true;

	/**
	 * Chunk unit for downloads; downloadFile reads any file larger than six of these (3,145,728
	 * bytes) in chunks of that many bytes.
	 */
	private static final int BUFFER_SIZE = 512 * 1024; /* 512KB */

	// Used to download all resources
	private static final boolean INSTALL_GAME = true;

	private static final boolean COPY_FROM_ASSETS = false;

	private static final boolean REMPLACE_FILES = true;

	// Rms field size
	private static final int RMS_FIELD_SIZE = 512;
	/**
	 * Record files kept in the app's private data directory: hasFreeRetry keeps a launch counter
	 * in the first, and the license check stores an encrypted record in the second.
	 */
	private static final String RMS_SAVE_PATH = "/data/data/com.solsatra.android.GAND.GloftNOHP/";
	private static final String RMS_FREE_FIlE = RMS_SAVE_PATH + "armdkf.bin";
	private static final String RMS_LICENSE_FILE = RMS_SAVE_PATH + "drwmfl.bin";

	/**
	 * Base location of the master archive used on most devices; isWifiAlive and isOtherNetAlive
	 * also open connections to it to confirm internet access.
	 */
	static String SERVER_URL = "http://dl.studio.example/hdplus/android/nova/motorola/ml/3.1.5/";

	/**
	 * Base location used with SERVER_RESOURCE_HTC when mbUseATC is set.
	 */
	static String SERVER_URL_HTC = "http://dl.studio.example/hdplus/android/nova/motorola/ml/3.1.5/";

	/**
	 * Archive names appended to the matching base location; each holds the resource files back to
	 * back in mResourcesFiles order, compressed so that InflaterInputStream can unpack them as one
	 * stream.
	 */
	static String SERVER_RESOURCE = "Nova_Droid_315.zip";
	static String SERVER_RESOURCE_HTC = "Nova_Droid_ATC_315.zip";

	/**
	 * Destination folder for the resource files; sounds.zip is extracted into SOUNDS_PATH below
	 * it.
	 */
	static String DATA_PATH = "/sdcard/solsatra/games/nova/";
	static String SOUNDS_PATH = DATA_PATH + "sounds/";

	// Actions
	public static int NO_ACTION = 0;
	/**
	 * Results of mView.updateMenu() that update() reacts to; any other value leaves the current
	 * state unchanged for that frame.
	 */
	public static int ACTION_NO = 1;
	public static int ACTION_YES = 2;
	public static int ACTION_CANCEL = 3;

	// Languages
	public static final int LANG_EN = 0;
	/**
	 * Language indices, used as row numbers into ISO3Languages and as the factor in
	 * getLangStringIndex; update() falls back to LANG_EN for any index above LANG_IT.
	 */
	public static final int LANG_FR = 1;
	public static final int LANG_DE = 2;
	public static final int LANG_SP = 3;
	public static final int LANG_IT = 4;
	public static final int LANG_JP = 5;
	public static final int LANG_BR = 6;
	public static final int LANG_PT = 7;
	public static final int LANG_TOTAL = 8;

	/**
	 * Number of codes in each ISO3Languages row, the bound of getLanguage's inner loop.
	 */
	public static final int LANG_MAX_NAME = 2;

	/**
	 * Product id substituted into the validation request.
	 */
	private static final String PRODUCT_ID = "1045";

	/**
	 * Largest launch count for which hasFreeRetry still returns true when the validation server
	 * cannot be resolved.
	 */
	private static final int MAX_FREE_TRIES = 2;
	/**
	 * Validation request template; #KEY# and #PRODUCT_ID# are replaced and the device id is
	 * appended as an extra query parameter.
	 */
	private static final String SERVER_PIRACY = "http://confirmation.studio.example/partners/android/validate_key.php?key=#KEY#&product=#PRODUCT_ID#";
	public static final int REACH_MAX_TIME = 10000;

	/* Default language is English. */
	public static final int DEFAULT_LANG = LANG_EN;

	// States
	public static final int STATE_SEARCH_WIFI = 0;

	/**
	 * Values of mState handled by update(); each frame acts on the current value and may set the
	 * next one.
	 */
	public static final int STATE_NO_WIFI = 1;

	public static final int STATE_VALIDATE_FILES = 2;

	public static final int STATE_SOLSATRA_LOGO = 3;

	public static final int STATE_LANGUAGE_SELECTION = 4;

	public static final int STATE_DOWNLOAD_FILES_QUESTION = 5;

	public static final int STATE_DOWNLOAD_FILES = 6;

	public static final int STATE_DOWNLOAD_FILES_SUCCESFUL = 7;

	public static final int STATE_ERROR = 8;

	public static final int STATE_EXIT_QUESTION = 9;

	public static final int STATE_FINALIZE = 10;

	public static final int STATE_CHECK_ERRORS = 11;

	/**
	 * STATE_CHECK_ERRORS and this constant share the value 11, so update()'s case for this value
	 * serves both names.
	 */
	public static final int STATE_CHECK_EXTERNAL_STORAGE = 11;

	public static final int STATE_SOLVE_ERROR = 12;

	public static final int STATE_FIND_WIFI = 13;

	public static final int STATE_NO_DATA_CONNECTION_FOUND = 14;

	public static final int STATE_CONFIRM_3G = 15;

	public static final int STATE_CONFIRM_WATTING_FOR_WIFI = 16;

	public static final int STATE_WATTING_FOR_WIFI = 17;

	public static final int STATE_CHECK_PIRACY = 18;

	public static final int STATE_PIRACY_ERROR = 19;

	public static final int STATE_ERROR_WIFI_SECURITY = 21;

	public static final int STATE_AIRPLANE_MODE_ENABLE = 22;

	// States of the sub-state machine
	public static final int SUBSTATE_DOWNLOAD_CREATE_CLIENT = 0;

	/**
	 * Steps inside STATE_DOWNLOAD_FILES, held in mSubstate: create the client, open the master
	 * archive, then download one file per frame.
	 */
	public static final int SUBSTATE_CHECK_MASTER_FILE = 1;

	public static final int SUBSTATE_DOWNLOAD_DOWNLOAD_FILE = 2;

	// Errors
	static final int STATUS_NO_ERROR = 0;
	/**
	 * Codes left in mStatus by checkMasterFile and downloadFile; setErrorString picks the message
	 * from them, and run() launches the game only when the value is STATUS_NO_ERROR.
	 */
	static final int STATUS_NETWORK_UNAVALIABLE = -1;
	static final int STATUS_FILE_NOT_FOUND = -2;
	static final int STATUS_NO_EXTERNAL_STORAGE_FOUND = -3;

	/**
	 * Indices into errorPresent; a nonzero entry marks the problem found by the storage check.
	 */
	public static final int ERROR_NO_SD = 0;
	public static final int ERROR_FILES_NOT_VALID = 1;

	/**
	 * Activity class started by run() once the installer finishes without error.
	 */
	static final String GAME_ACTIVITY = "com.solsatra.android.GAND.GloftNOHP.Nova";

	static final String GAME_ACTIVITY_ONE_TOUCH = "com.solsatra.android.GAND.GloftNOHP.Nova_oneTouch";

	static final String GAME_PACKAGE = "com.solsatra.android.GAND.GloftNOHP";

	/**
	 * Per language, the ISO3 language codes accepted from the default locale; the last two rows
	 * share a language code, and for them getLanguage compares the second column with the ISO3
	 * country code instead.
	 */
	public static final String[][]
		ISO3Languages = {	
							{"eng", ""},
						 	{"fra", "fre"}, 
						 	{"deu", "ger"}, 
							{"esl", "spa"},
						 	{"ita", ""}, 
						 	{"jpn", ""},
							{"por", "BRA"}, 
							{"por", "PRT"}};

	/**
	 * Static so that ERR, a static method, can log to the view; set in onCreate and cleared in
	 * onDestroy.
	 */
	static InstallerView mView;

	/**
	 * Result of the last network or storage step, one of the STATUS_ values; run() checks it
	 * before launching the game.
	 */
	int mStatus;

	HttpClient mClientHTTP;
	/**
	 * Inflating stream over the master archive, opened by checkMasterFile and read forward by each
	 * downloadFile call in turn.
	 */
	public DataInputStream mDIStream;
	public String mReqRes;
	/**
	 * Index into mResourcesFiles of the file being downloaded, set by Install before it calls
	 * downloadFile.
	 */
	public int mReqResIndex;

	/**
	 * Current state and download sub-step, changed on the installer thread and, through
	 * activateWifi, on the Wi-Fi scan thread.
	 */
	public int mState;
	public int mSubstate;

	/**
	 * Number of files to download, taken from mRequiredResources when a download client is
	 * created; also the progress maximum.
	 */
	public int len;
	
	/**
	 * Static license result from STATE_CHECK_PIRACY, and the string id shown when it is false.
	 */
	private static boolean mbLicense = false;
	private static int miLicenseMessage = 0;

	AssetManager mAssetManager;

	public String mTitleString;
	public int mCurrentLang;

	/**
	 * Indices into mResourcesFiles that validateFiles found missing or of the wrong size, in
	 * ascending order; callers clear it before each validation.
	 */
	Vector<Integer> mRequiredResources = new Vector<Integer>();
	/**
	 * Sum in bytes of the sizes of the files validateFiles marked required, shown in the download
	 * prompts.
	 */
	int mRequiredSize = 0;

	/**
	 * Resource files in the order they follow each other in the archive stream; index i matches
	 * index i of both size tables.
	 */
	String[] mResourcesFiles = { "ad.png", "editor.pack", "entities.pack", "gll_font.pak", "gll_res.pak", "gll_str.pak", "location_01_ship.pack", "location_03_monolitic.pack", "location_04_robotic.pack", "location_05_bunker.pack", "location_06_jungle.pack","menu.pack", "NOVA.mp4", "oconf.bar", "sounds.zip", "sprites.pack", "strings.pack", "weapon_assault_rifle.pack", "weapon_handgun.pack", "weapon_plasmagun.pack", "weapon_rocket_launcher.pack", "weapon_shotgun.pack", "weapon_sniper_rifle.pack" };
	
	/**
	 * Base names of the sounds expected in SOUNDS_PATH with a .glsnd extension; any missing one
	 * makes sounds.zip required again.
	 */
	String[] mSoundFiles = {"m_boss","m_bunker_exploration1","m_bunker_exploration2","m_bunker_exploration3","m_bunker_exploration4","m_bunker_exploration_intro","m_jungle_exploration1","m_jungle_exploration2","m_jungle_exploration3","m_jungle_exploration4","m_jungle_exploration_intro","m_level_cleared","m_menu","m_monolythic_exploration1","m_monolythic_exploration2","m_monolythic_exploration3","m_monolythic_exploration4","m_monolythic_exploration_intro","m_robotic_exploration1","m_robotic_exploration2","m_robotic_exploration3","m_robotic_exploration4","m_robotic_exploration_intro","m_ship_exploration1","m_ship_exploration2","m_ship_exploration3","m_ship_exploration4","m_ship_exploration_intro","m_title","sfx_air_lock_release_start","sfx_airlock_release_loop","sfx_crashed_ship_fire","sfx_encounters_ship_intro","sfx_jungle_ambiance","sfx_jungle_portal_crystals","sfx_levitating_ship","sfx_portal_activation_loop","sfx_river_stream","sfx_train_moving","sfx_train_start","sfx_train_stop","sfx_waterfall","FPS_BUNKER_L1_01","FPS_BUNKER_L1_03","FPS_BUNKER_L1_04","FPS_BUNKER_L1_05","FPS_BUNKER_L1_06","FPS_BUNKER_L1_07","FPS_BUNKER_L1_08","FPS_BUNKER_L1_09","FPS_BUNKER_L1_10","FPS_BUNKER_L1_11","FPS_BUNKER_L1_12","FPS_BUNKER_L1_14","FPS_BUNKER_L1_15","FPS_BUNKER_L1_17","FPS_BUNKER_L1_18","FPS_BUNKER_L1_19","FPS_CS1","FPS_CS10","FPS_CS11","FPS_CS12","FPS_CS16","FPS_CS17","FPS_CS18","FPS_CS29","FPS_CS30","FPS_CS31","FPS_CS5","FPS_JUNGLE_L1_04","FPS_JUNGLE_L1_05","FPS_JUNGLE_L1_08","FPS_JUNGLE_L1_10","FPS_JUNGLE_L1_12","FPS_JUNGLE_L1_13","FPS_JUNGLE_L1_15","FPS_JUNGLE_L1_16","FPS_JUNGLE_L1_18","FPS_JUNGLE_L1_19","FPS_JUNGLE_L1_20","FPS_JUNGLE_L1_23","FPS_JUNGLE_L1_25","FPS_JUNGLE_L1_28","FPS_JUNGLE_L1_29","FPS_JUNGLE_L1_30","FPS_JUNGLE_L1_31","FPS_JUNGLE_L1_32","FPS_JUNGLE_L1_33","FPS_JUNGLE_L1_34","FPS_JUNGLE_L1_35","FPS_JUNGLE_L2_01","FPS_JUNGLE_L2_02","FPS_JUNGLE_L2_03","FPS_JUNGLE_L2_04","FPS_JUNGLE_L2_05","FPS_JUNGLE_L2_06","FPS_JUNGLE_L2_07","FPS_JUNGLE_L2_08","FPS_JUNGLE_L2_09","FPS_JUNGLE_L2_10","FPS_JUNGLE_L2_11","FPS_JUNGLE_L2_12","FPS_JUNGLE_L2_13","FPS_JUNGLE_L2_14","FPS_JUNGLE_L2_15","FPS_JUNGLE_L2_16","FPS_JUNGLE_TUT_01","FPS_JUNGLE_TUT_02","FPS_JUNGLE_TUT_03","FPS_JUNGLE_TUT_04","FPS_JUNGLE_TUT_05","FPS_JUNGLE_TUT_06","FPS_JUNGLE_TUT_07","FPS_JUNGLE_TUT_08","FPS_JUNGLE_TUT_09","FPS_JUNGLE_TUT_10","FPS_JUNGLE_TUT_11","FPS_JUNGLE_TUT_12","FPS_JUNGLE_TUT_13","FPS_JUNGLE_TUT_14","FPS_JUNGLE_TUT_15","FPS_JUNGLE_TUT_16","FPS_JUNGLE_TUT_17","FPS_JUNGLE_TUT_18","FPS_JUNGLE_TUT_19","FPS_MONO_L1_01","FPS_MONO_L1_02","FPS_MONO_L1_03","FPS_MONO_L1_04","FPS_MONO_L1_05","FPS_MONO_L1_06","FPS_MONO_L1_07","FPS_MONO_L1_08","FPS_MONO_L1_09","FPS_MONO_L1_10","FPS_MONO_L1_11","FPS_MONO_L1_12","FPS_MONO_L1_13","FPS_MONO_L1_14","FPS_MONO_L1_15","FPS_MONO_L1_16","FPS_MONO_L1_17","FPS_MONO_L3_01","FPS_MONO_L3_02","FPS_MONO_L3_03","FPS_MONO_L3_04","FPS_MONO_L3_05","FPS_MONO_L3_06","FPS_MONO_L3_07","FPS_MONO_L3_08","FPS_MONO_L3_09","FPS_MONO_L3_10","FPS_MONO_L3_11","FPS_MONO_L3_12","FPS_MONO_L3_13","FPS_MONO_L3_14","FPS_MONO_L3_15","FPS_MONO_L3_16","FPS_MONO_L3_17","FPS_MONO_L3_18","FPS_MONO_L3_19","FPS_SHIP_L1_01","FPS_SHIP_L1_12","FPS_SHIP_L1_15","FPS_SHIP_L1_17_pt1","FPS_SHIP_L1_17_pt2","FPS_SHIP_L1_18","FPS_SHIP_L1_19","FPS_SHIP_L1_20","FPS_SHIP_L1_22","FPS_SHIP_L1_23","FPS_SHIP_L1_24","FPS_SHIP_L1_25","FPS_SHIP_L1_26","FPS_SHIP_L1_27","FPS_SHIP_L1_28","FPS_SHIP_L1_29","FPS_SHIP_L1_30","FPS_SHIP_L1_31","FPS_SHIP_L1_32","FPS_SHIP_L1_33","FPS_SHIP_L1_34","FPS_SHIP_L1_35","FPS_SHIP_L1_36","FPS_SHIP_L1_37","FPS_SHIP_L1_38","FPS_SHIP_L1_39","FPS_SHIP_L1_40","FPS_SHIP_L1_41","FPS_SHIP_L2_01","FPS_SHIP_L2_02","FPS_SHIP_L2_03","FPS_SHIP_L2_04","FPS_SHIP_L2_05","FPS_SHIP_L2_06","FPS_SHIP_L2_07","FPS_SHIP_L2_08_pt1","FPS_SHIP_L2_08_pt2","FPS_SHIP_L2_09","FPS_SHIP_L2_10","FPS_SHIP_L2_11","FPS_SHIP_L2_12","FPS_SHIP_L2_13","FPS_SHIP_L2_15","FPS_SHIP_L2_16","FPS_SHIP_L2_17","FPS_SHIP_L2_18","FPS_SHIP_L2_19","FPS_SHIP_L2_20","FPS_SHIP_L2_21","FPS_SHIP_L2_22","FPS_SHIP_L2_23","FPS_SHIP_L2_24","FPS_SHIP_L2_25","FPS_SHIP_L2_26","FPS_SHIP_L2_27","FPS_SHIP_L2_28","FPS_SHIP_L2_29","FPS_WINTER_L5_01","FPS_WINTER_L5_02","FPS_WINTER_L5_03","FPS_WINTER_L5_04","FPS_WINTER_L5_05","FPS_WINTER_L5_06","FPS_WINTER_L5_07","FPS_WINTER_L5_08","FPS_WINTER_L5_09","FPS_WINTER_L5_10","FPS_WINTER_L5_11","FPS_WINTER_L5_12","FPS_WINTER_L5_13","FPS_WINTER_L5_14","FPS_WINTER_L5_15","FPS_WINTER_L5_16","FPS_WINTER_L5_17","FPS_WINTER_L5_18","FPS_WINTER_L5_19","FPS_WINTER_L5_20","FPS_WINTER_L5_21","FPS_WINTER_L5_22","FPS_WINTER_L5_23","FPS_WINTER_L5_24","FPS_WINTER_L5_25","FPS_WINTER_L5_26","FPS_WINTER_L5_27","FPS_WINTER_L5_28","FPS_WINTER_L5_29","FPS_WINTER_L5_30","FPS_WINTER_L5_31","FPS_WINTER_L5_32","FPS_WINTER_L5_34","FPS_WINTER_L5_35","FPS_WINTER_L5_36","FPS_WINTER_L5_57","STR_MONO_L3_01","STR_MONO_L3_02","STR_MONO_L3_03","STR_MONO_L3_04","STR_MONO_L3_05","STR_MONO_L3_06","STR_MONO_L3_07","STR_MONO_L3_08","STR_MONO_L3_09","STR_MONO_L3_10","STR_MONO_L3_11","STR_MONO_L3_12","STR_MONO_L3_13","STR_MONO_L3_14","STR_MONO_L3_15","STR_MONO_L3_16","STR_MONO_L3_17","base_AI_01","base_AI_02","base_AI_03","base_AI_04","base_AI_05","base_AI_06","portal_activation_enemy_1","sfx_all_generator_on","sfx_assault_rifle_fire_1","sfx_assault_rifle_fire_2","sfx_assault_rifle_reload","sfx_barrier","sfx_bi_generic_1","sfx_bi_generic_2","sfx_bi_generic_3","sfx_block_put","sfx_block_remove","sfx_boss_levitathe","sfx_change_weapon","sfx_console_activation","sfx_container_fall","sfx_crane_moving","sfx_crystal_destroy","sfx_deflector_failed","sfx_deflector_reward","sfx_demon_fireball_throw","sfx_demon_punch_hit","sfx_electric_beam","sfx_elevator_moving","sfx_fiend_aggro","sfx_fiend_claw_hit","sfx_fiend_dies","sfx_fiend_hurt_1","sfx_fiend_hurt_2","sfx_fiend_hurt_3","sfx_fiend_presence","sfx_finalboss_grunt","sfx_finalboss_hit_1","sfx_finalboss_hit_2","sfx_finalboss_intro","sfx_finalboss_ion_cannon_fire","sfx_finalboss_laser_fire","sfx_gatling_gun_end","sfx_gatling_gun_loop","sfx_generator_on","sfx_glass_shattered","sfx_grenade_bounce","sfx_grenade_explode","sfx_grenade_rebound","sfx_grunt_attack_1","sfx_grunt_attack_2","sfx_grunt_detect","sfx_grunt_die","sfx_grunt_die_2","sfx_grunt_grunt","sfx_grunt_hit_1","sfx_grunt_hit_2","sfx_hd_exploding_projectiles_1","sfx_hd_exploding_projectiles_2","sfx_health_restore","sfx_heavy_demon_attack_1","sfx_heavy_demon_attack_2","sfx_heavy_demon_attack_3","sfx_heavy_demon_detect","sfx_heavy_demon_die_1","sfx_heavy_demon_die_2","sfx_heavy_demon_fire","sfx_heavy_demon_grunt_1","sfx_heavy_demon_grunt_2","sfx_heavy_demon_hit_1","sfx_heavy_demon_hit_2","sfx_heavy_demon_hit_3","sfx_imp_attack_1","sfx_imp_attack_2","sfx_imp_attack_3","sfx_imp_detect","sfx_imp_die_1","sfx_imp_die_2","sfx_imp_grunt_1","sfx_imp_grunt_2","sfx_imp_hit_1","sfx_imp_hit_2","sfx_imp_hit_3","sfx_imp_summon","sfx_infected_attack_1","sfx_infected_attack_2","sfx_infected_detect","sfx_infected_die_1","sfx_infected_die_2","sfx_infected_grunt","sfx_infected_hit_1","sfx_infected_hit_2","sfx_infected_hit_3","sfx_insect_1","sfx_insect_2","sfx_insect_3","sfx_insect_4","sfx_jump_pad","sfx_laser_beam_loop","sfx_marine_dies","sfx_marine_hurt_1","sfx_marine_hurt_2","sfx_marine_hurt_3","sfx_marine_step_generic_1","sfx_marine_step_generic_2","sfx_marine_step_generic_3","sfx_marine_step_generic_4","sfx_mc_ammo","sfx_mc_breath","sfx_mc_choke","sfx_mc_hurt_1","sfx_mc_hurt_2","sfx_mc_hurt_3","sfx_mc_jump_1","sfx_mc_walk_loop","sfx_mc_weapon","sfx_melee_attack","sfx_menu_back","sfx_menu_scroll","sfx_menu_select","sfx_mirror_turn","sfx_mono_turret_fire_1","sfx_mono_turret_fire_2","sfx_mono_turret_fly","sfx_mp_death_1","sfx_pickup_double_damage","sfx_pickup_double_jump","sfx_pistol_fire_1","sfx_pistol_reload","sfx_plasma_charge","sfx_plasma_impact","sfx_plasma_rifle_fire_1","sfx_plasma_rifle_ready","sfx_portal_open","sfx_reddemon_attack_1","sfx_reddemon_attack_2","sfx_reddemon_attack_3","sfx_reddemon_detect","sfx_reddemon_dies_1","sfx_reddemon_dies_2","sfx_reddemon_grunt_1","sfx_reddemon_grunt_2","sfx_reddemon_hit_1","sfx_reddemon_hit_2","sfx_reddemon_hit_3","sfx_rocket_launcher","sfx_ship_door_close","sfx_ship_door_open","sfx_shotgun_fire_1","sfx_shotgun_pump","sfx_shotgun_reload","sfx_sniper_fire_1","sfx_sniper_reload","sfx_sniper_zoom","sfx_sparks_1","sfx_sparks_2","sfx_sparks_3","sfx_sparks_4","sfx_spider_aggro","sfx_spider_attack_1","sfx_spider_attack_2","sfx_spider_attack_3","sfx_spider_death","sfx_spider_hurt_1","sfx_spider_hurt_2","sfx_spider_hurt_3","sfx_spider_melee_attack","sfx_spider_ranged_attack","sfx_stopper_hit","sfx_teleporter","sfx_text_scroll","sfx_throw_axe_1","sfx_throw_axe_2","sfx_tutorial_menu_pop_in"};
	
	/**
	 * Exact byte size of each resource, used both to detect incomplete files and to know how many
	 * bytes to read or skip in the archive stream.
	 */
	int[] mResourcesFilesSize = { 54081, 37531, 8371438, 1133785, 2166015, 18655, 8436746, 5445548, 9834025, 3115932, 7328411,1515419, 7052611, 318, 8811743, 16223970, 58169, 109586, 68523, 38175, 69721, 98493, 98897 };
	
	/**
	 * Size table for the archive variant used when mbUseATC is set.
	 */
	int[] mResourcesATCFilesSize = { 54081, 47307, 9996323, 1133785, 2166015, 18655, 9807802, 6391663, 13458943, 3632792, 7342642,1231659, 7052611, 318, 8811743, 5127030, 58169, 129186, 83008, 41487, 78733, 105718, 102029};
	
	/**
	 * Whichever size table the constructor chose; every size lookup goes through it.
	 */
	int[] mCurrentResourcesFilesSize;
	
	/**
	 * Guard so onStart starts the installer thread only once per activity lifetime; onDestroy
	 * resets it.
	 */
	private boolean mInstallerStarted = false;

	/**
	 * True once the game activity has been started, or already existed at onCreate; it ends the
	 * run() loop.
	 */
	private boolean mGameStarted = false;

	public boolean isPaused = false;

	/**
	 * Free space in megabytes that checkSDAvailable found to be needed, substituted for $ in the
	 * storage message.
	 */
	public long megNeeded = 0;

	/**
	 * Problem flags indexed by ERROR_NO_SD and ERROR_FILES_NOT_VALID; 0 means no problem.
	 */
	public int[] errorPresent = { 0, 0 }; // sd, resources

	WifiManager mWifiManager;

	public TelephonyManager mDeviceInfo;
	
	int currentNetUsed = -1; // 0: carrier network, 1: Wi-Fi

	/**
	 * Static and set by the constructor, so it decides the archive and the size table for every
	 * later step.
	 */
	static boolean mbUseATC = false;

	/**
	 * Index of the first file not yet consumed from the current archive stream; downloadFile skips
	 * from here to the wanted file. Reset to 0 whenever a fresh stream is to be opened after an
	 * error.
	 */
	int lastFile = 0;
	
	/**
	 * False while a frame's paint and update run, true while the loop sleeps between frames.
	 */
	public boolean canInterrupt = false;
	
	/**
	 * Decides, together with mStatus, whether run() starts the game or ends the process.
	 */
	public boolean launchGame = true;
	
	/**
	 * Result of hasSDCard on a retry from the storage error screen.
	 */
	public int mStillHasError = 0;
	
	/**
	 * Current step of activateWifi, 0 to 4, and the number of one-second retries spent at step 3
	 * or 4.
	 */
	public int wifiStep = 0;

	public int netLookupRetry = 0;
	
	/**
	 * Retry limit; with one second of sleep per retry, a step gives up after a little over 30
	 * seconds.
	 */
	public final int NET_RETRY_MAX = 30;
	
	/**
	 * Active network found by the last isWifiAlive or isOtherNetAlive call; activateWifi reads it
	 * when it gives up.
	 */
	NetworkInfo mNetInfo = null;
	
	/**
	 * Wi-Fi lock created and acquired by activateWifi and released in onDestroy.
	 */
	WifiManager.WifiLock mWifiLock;

	/**
	 * The installer's own touch codes stored in mTouchState; they are not MotionEvent's values.
	 */
	public static final int ACTION_DOWN = 1;
	public static final int ACTION_MOVE = 0;
	public static final int ACTION_UP = 2;

	/**
	 * Last touch position and action, written by onTouchEvent on the UI thread and read by
	 * update() on the installer thread; -1 means no pending touch.
	 */
	public static int mTouchX = -1;
	public static int mTouchY = -1;
	public static int mTouchState = -1;

	ConnectivityManager mConnectivityManager;

	/**
	 * Receiver registered while waiting for Wi-Fi; null when none is registered, which is how
	 * initWifiListener and removeWifiListener avoid doing their work twice.
	 */
	BroadcastReceiver wifiChangeListener = null;

	/**
	 * Set while the installer waits for Wi-Fi in the background; it sends download errors back to
	 * waiting and makes a finished download bring the activity to the front.
	 */
	public boolean m_bDownloadBackground = false;

	/**
	 * Volatile because the receiver reads it on the main thread while the scan thread clears it;
	 * it keeps a second scan thread from starting.
	 */
	public volatile boolean m_bScanningWifi = false;

	/**
	 * Counter passed to loadMenu, increased on each frame of the logo state.
	 */
	public int m_nLogoStep=0;
	
	/**
	 * Position in mRequiredResources of the next file to download; a retry after an error keeps
	 * it, so the download resumes at the file that failed.
	 */
	public int currentDownloadFile = 0;

	/**
	 * Chooses the size table once, before any state runs; the archive chosen later from mbUseATC
	 * must agree with it.
	 */
	public GameInstaller()
	{
		mRequiredResources.clear();

		// HTC devices use the ATC texture package
		if(Build.MANUFACTURER.toLowerCase().indexOf("htc") != -1)
		{
			mbUseATC = true;
			mCurrentResourcesFilesSize = mResourcesATCFilesSize;
		}
		else
			mCurrentResourcesFilesSize = mResourcesFilesSize;

		GLDebug.INFO("GameInstaller", "UseATC:" + mbUseATC);
	}

	/**
	 * Opens the chosen archive through mClientHTTP and wraps it in an inflating DataInputStream
	 * kept in mDIStream, returning true. On a null stream or FileNotFoundException it sets
	 * file-not-found, on other I/O errors network-unavailable; it then closes the stream and
	 * client and returns false.
	 */
	private boolean checkMasterFile()
	{
		InputStream in = null;
		try
		{
			if(mbUseATC)
			{
				DBG("downloading: " + SERVER_URL_HTC + SERVER_RESOURCE_HTC);
				in = mClientHTTP.getInputStream(SERVER_URL_HTC + SERVER_RESOURCE_HTC);
			}
			else
			{
				DBG("downloading: " + SERVER_URL + SERVER_RESOURCE);
				in = mClientHTTP.getInputStream(SERVER_URL + SERVER_RESOURCE);
			}
			if(in == null)
			{
				mStatus = STATUS_FILE_NOT_FOUND;
				return false;
			}
			// The inflater sits directly on the HTTP stream, so files are unpacked as the bytes
			// arrive and can only be read forward.
			mDIStream = new DataInputStream(new InflaterInputStream(in));
			DBG("master res OK");
			return true;
		}
		catch(SocketException s)
		{
			s.printStackTrace();
			ERR("downloading " + s.getMessage());
			mStatus = STATUS_NETWORK_UNAVALIABLE;
		}
		catch(SocketTimeoutException ste)
		{
			ste.printStackTrace();
			ERR("downloading " + ste.getMessage());
			mStatus = STATUS_NETWORK_UNAVALIABLE;
		}
		catch(FileNotFoundException fnf)
		{
			fnf.printStackTrace();
			ERR("downloading " + fnf.getMessage());
			mStatus = STATUS_FILE_NOT_FOUND;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			ERR("downloading " + e.getMessage());
			mStatus = STATUS_NETWORK_UNAVALIABLE;
		}
		destroyObjects(mDIStream, in, null, mClientHTTP);
		return false;
	}

	/**
	 * Fills mRequiredResources and mRequiredSize and returns ERROR_FILES_NOT_VALID when anything
	 * must be downloaded, else 0. It only appends, so callers clear the list first. Example with
	 * the standard table: if only entities.pack has the wrong length, the list becomes [2] and
	 * mRequiredSize 8,371,438.
	 */
	private int validateFiles()
	{
		int len = mResourcesFiles.length;
		boolean reqSoundZip = false;

		// create dir paths
		File destFolder = new File(DATA_PATH);
		// The folders are created up front so that later file writes and the sound extraction have
		// somewhere to go.
		destFolder.mkdirs();
		
		destFolder = new File(SOUNDS_PATH);
		destFolder.mkdirs();
		
		mRequiredSize = 0;
		for(int i = 0; i < len; i++)
		{
			if(isRequiredFile(mResourcesFiles[i], mCurrentResourcesFilesSize[i]))
			{
				GLDebug.INFO("GameInstaller", "File required: " + mResourcesFiles[i]);
				mRequiredResources.add(Integer.valueOf(i));
				mRequiredSize += mCurrentResourcesFilesSize[i];
				// Remembers that sounds.zip itself is required, so the per-sound check below is
				// skipped and its index is not added twice.
				if(mResourcesFiles[i].equals("sounds.zip"))
					reqSoundZip = true;
			}

			// check sounds
			if(mResourcesFiles[i].equals("sounds.zip") && reqSoundZip == false) //just if sounds.zip exist do this
			{
				// When sounds.zip is present with the right size but any extracted sound is
				// missing, its index is queued again; its size is not added to mRequiredSize in
				// this case.
				for(int j=0; j< mSoundFiles.length; j++)
				{
					if(isRequiredSound(mSoundFiles[j]+".glsnd"))
					{
						mRequiredResources.add(Integer.valueOf(i));
						break;
					}
				}
			}
		}
		// Nonzero result whenever at least one index was queued.
		if(mRequiredResources.size() == mResourcesFiles.length || mRequiredResources.size() > 0)
		{
			return ERROR_FILES_NOT_VALID;
		}
		return 0;
	}

	/**
	 * True when a resource must be downloaded: the file is missing or its length differs from the
	 * table size. A name ending in .glsnd instead renames a same-named .ogg file into place if one
	 * exists, and always gives false.
	 */
	private boolean isRequiredFile(String fileName, long size)
	{
		boolean ret = false;
		String path = DATA_PATH + fileName;

		File file = new File(path);
		if(fileName.endsWith(".glsnd")) {
			//checking for missing file
			//if missing file pack.glsnd but has file pack.ogg; rename from pack.ogg to pack.glsnd							
			String fileSrc = path.substring(0, path.lastIndexOf('.'));
			fileSrc += ".ogg";				
			File src = new File(fileSrc);

			if( src.exists() )
			{		
				src.renameTo(file);
				DBG("renaming file: "+fileSrc);
			}			
			ret = false;
		}
		else
			ret = !file.exists() || file.length() != size;
			
		return ret;
	}

	/**
	 * Only existence is checked for sounds, not their size.
	 */
	private boolean isRequiredSound(String fileName)
	{		
		String path = SOUNDS_PATH + fileName;

		File file = new File(path);						
		
		return !file.exists();
	}

	/**
	 * Writes the next file out of the shared archive stream. It skips the bytes of the files
	 * between lastFile and mReqResIndex, copies exactly the table size, then moves lastFile past
	 * this file. Example, standard table, fresh stream, indices 2 then 4: the first call skips
	 * 54,081 + 37,531 = 91,612 bytes, the second only index 3, 1,133,785 bytes. Returns 1 on
	 * success; on failure it sets mStatus, closes the stream and client, and returns 0.
	 */
	private int downloadFile(String fileName)
	{
		FileOutputStream out = null;
		try
		{
			Utils.initTimer("download");
			String path = DATA_PATH + fileName;
			File file = new File(path);
			DBG("dest path: " + path);
			if(!file.exists())
			{
				file.createNewFile();
			}
			else
				DBG("File already exist, remplacing");

			int offset = 0;
			// The size comes from the table, not the server, so each table entry must equal the
			// file's length in the archive or every later file is read from the wrong place.
			int size = mCurrentResourcesFilesSize[mReqResIndex];
			DBG("size: " + size);
			if(lastFile < mReqResIndex)
				for(int i = lastFile; i < mReqResIndex; i++)
					offset += mCurrentResourcesFilesSize[i];

			DBG("lastFile: " + lastFile);
			DBG("offset: " + offset);
			// Opening FileOutputStream truncates an existing file, so a partial copy from an
			// earlier run is overwritten.
			out = new FileOutputStream(path);
			// Threshold and chunk size: 6 × 512 KB = 3,145,728 bytes.
			int maxLength = BUFFER_SIZE * 6;
			if(size <= maxLength)
			{
				// readFully blocks until the whole size has arrived, or throws EOFException, an
				// IOException, if the stream ends first.
				byte[] temp = new byte[size];
				mDIStream.skip(offset);
				DBG("offset = " + offset);
				mDIStream.readFully(temp);
				out.write(temp);
				out.close();
			}
			else
			{
				byte[] tempPack;
				int tempSize = 0;
				mDIStream.skip(offset);
				
				do
				{
					// Each chunk is the full limit or what is left. For 8,371,438 bytes:
					// 3,145,728, 3,145,728, then 2,079,982, after which tempSize (9,437,184)
					// reaches past size and the loop ends.
					tempPack = new byte[(size - tempSize >= maxLength) ? maxLength : size - tempSize];
					mDIStream.readFully(tempPack);
					out.write(tempPack);
					tempSize += maxLength;

				} while(tempSize < size);
				out.close();
			}
			Utils.endTimer("download");
			// The stream now sits just after this file, so the next call's skip starts from here.
			lastFile = mReqResIndex + 1;
			return 1;
		}
		catch(SocketException e)
		{
			e.printStackTrace();
			ERR("downloading " + e.getMessage());
			mStatus = STATUS_NETWORK_UNAVALIABLE;
		}
		catch(SocketTimeoutException e)
		{
			e.printStackTrace();
			ERR("downloading " + e.getMessage());
			mStatus = STATUS_NETWORK_UNAVALIABLE;
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
			ERR("downloading " + e.getMessage());
			mStatus = STATUS_FILE_NOT_FOUND;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			ERR("downloading " + e.getMessage());
			mStatus = STATUS_NETWORK_UNAVALIABLE;
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
			ERR("downloading " + e.getMessage());
			mStatus = STATUS_FILE_NOT_FOUND;
		}

		destroyObjects(mDIStream, null, out, mClientHTTP);
		return 0;
	}

	/**
	 * Closes whichever of the given streams and client are non-null, in that order, printing any
	 * exception instead of passing it on. The fields passed in keep their references; callers that
	 * reuse mClientHTTP set it to null themselves.
	 */
	public void destroyObjects(DataInputStream zin, InputStream in, FileOutputStream out, HttpClient clientHTTP)
	{
		try
		{
			if(zin != null)
				zin.close();
			if(in != null)
				in.close();
			if(out != null)
				out.close();
			if(clientHTTP != null)
			{
				clientHTTP.close();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Extracts every entry of sounds.zip from DATA_PATH into SOUNDS_PATH, overwriting existing
	 * files. Returns 0 on success and -1 on any IOException, including a missing or unreadable
	 * archive; the archive is closed in every case.
	 */
	public int unZipSounds()
	{
		ZipFile zipFile = null;
		try
		{		
			String zipname = "sounds.zip";
			int size;
			// This local buffer size shadows the class field; entries are copied 2048 bytes at a
			// time.
			int BUFFER_SIZE = 2048;
			BufferedOutputStream bos;
			FileOutputStream fos;
			byte[] buffer = new byte[BUFFER_SIZE];
			BufferedInputStream bis;
			
			// create dir paths
			File destFolder = new File(SOUNDS_PATH);
			destFolder.mkdirs();
			
			zipFile = new ZipFile(DATA_PATH + zipname);
			Enumeration<? extends ZipEntry> enu = zipFile.entries();

			while(enu.hasMoreElements())
			{
				ZipEntry zipEntry = enu.nextElement();
				DBG("Unzipping: " + SOUNDS_PATH + zipEntry.getName());
				File outFile = new File(SOUNDS_PATH + zipEntry.getName());
				// Entries whose resolved path falls outside the sounds folder, such as a name
				// containing ../, are skipped instead of written.
				if(!isInsideFolder(destFolder, outFile))
				{
					ERR("skipping entry outside sounds folder: " + zipEntry.getName());
					continue;
				}
				bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));

				fos = new FileOutputStream(outFile);
				bos = new BufferedOutputStream(fos, buffer.length);
				
				while((size = bis.read(buffer, 0, buffer.length)) != -1)
				{
					bos.write(buffer, 0, size);
				}
				bos.flush();
				bos.close();
				fos.close();
				bis.close();
			}			
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return -1;
		}
		finally
		{
			// closing the archive closes the streams of its entries too
			try
			{
				if(zipFile != null)
					zipFile.close();
			}
			catch(IOException e)
			{
			}
		}

		return 0;
	}

	/**
	 * Compares canonical paths, so ../ segments are resolved first. The separator is appended so
	 * that a sibling like /x/sounds2/a does not pass as inside /x/sounds.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException
	{
		String base = folder.getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Downloads the currentFile-th required resource, a position in mRequiredResources rather than
	 * a resource index. Returns 0 on success or the negative status left by downloadFile. Example:
	 * with mRequiredResources [2, 4] and currentFile 1, progress shows 2 of len and resource index
	 * 4 is fetched.
	 */
	public int Install(int currentFile)
	{
		PROGRESS(currentFile + 1, len);
		mReqResIndex = mRequiredResources.get(currentFile);
		mReqRes = mResourcesFiles[mReqResIndex];
		TASK(mReqRes);
		if(downloadFile(mReqRes) == 0)
		{
			DBG("Downloading of file " + mReqRes + " failed");
		}
		else
		{
			// Success clears mStatus so that a code left by an earlier failed attempt does not
			// stop the game launch.
			mStatus = 0;
			DBG("Downloading of file " + mReqRes + " was succesful. Installing.");
			return mStatus;
		}
		return mStatus;
	}

	/**
	 * Installer thread body: starts the state machine at language selection and ticks it until
	 * STATE_FINALIZE or until the game counts as started, then either starts the game activity or
	 * ends the process, and finishes the activity.
	 */
	@Override
	public void run()
	{
		DBG("GameInstaller...");
		DBG("mGameStarted: " + mGameStarted);
		DBG("mState != STATE_FINALIZE: " + (mState != STATE_FINALIZE));

		TASK("GameInstaller...");
		mState = STATE_LANGUAGE_SELECTION;
		mSubstate = SUBSTATE_DOWNLOAD_CREATE_CLIENT;
		mStatus = STATUS_NO_ERROR;
		// onCreate sets launchGame false; it is set true here so that only states that choose to
		// quit clear it.
		launchGame = true;

		while(mState != STATE_FINALIZE && !mGameStarted)
		{
			canInterrupt = false;
			
			long time = System.currentTimeMillis();
			paint();
			
			update();

			// Frame pacing: the sleep fills the rest of a 33 ms frame, so a frame that took 10 ms
			// sleeps 23 ms and one longer than 33 ms does not sleep at all.
			time = 33 - (System.currentTimeMillis() - time);
			if(time > 0)
				try
				{
					Thread.sleep(time);
				}
				catch(Exception e)
				{
			
				}
				
			canInterrupt = true;
		}

		DBG("==== Launcher Finish: ====");
		DBG("mGameStarted: " + mGameStarted);
		DBG("mState != STATE_FINALIZE: " + (mState != STATE_FINALIZE));

		// Launch game application
		if(mStatus == STATUS_NO_ERROR && launchGame)
		{
			TASK("starting game");
			Intent i = new Intent();
			i.setClassName(getPackageName(), GAME_ACTIVITY);
			// With CLEAR_TOP, if the game activity already runs in the task, the activities above
			// it are closed and that instance receives the intent.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			mGameStarted = true;
		}
		else
		{
			DBG("Can't Install or Choose not to install");
			// An error or a choice to quit ends the whole process here, so nothing after this line
			// runs on that path.
			System.exit(0);
		}
		mAssetManager = null;
		ActivityManager mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		mngr.restartPackage("com.solsatra.game.launcher");
		finish();
	}

	/**
	 * Runs one step of the state machine per frame. It is synchronized on the activity, the
	 * monitor the Wi-Fi scan thread holds around activateWifi, so the two never change mState,
	 * wifiStep or the download fields at once. States with a menu read mView.updateMenu() and move
	 * only on YES, NO or CANCEL; the rest move on their own.
	 */
	public synchronized void update()
	{
		int action;
		switch(mState)
		{
			// getLanguage already returns English for Japanese, so the clamp below catches the two
			// Portuguese rows; the result is also copied into the game class before the license
			// check.
			case STATE_LANGUAGE_SELECTION:
				mView.loadSolsatraLogo();
				Locale mLocale = Locale.getDefault();
				String m_ISO3_lang = mLocale.getISO3Language();
				String m_ISO3_country = mLocale.getISO3Country();
				mCurrentLang = getLanguage(m_ISO3_lang, m_ISO3_country);
				if(mCurrentLang > LANG_IT)
					mCurrentLang = DEFAULT_LANG;
				Nova.mCurrentLang = mCurrentLang;
				mState = STATE_CHECK_PIRACY;
				break;
			// SD state comes first, then which files are needed; free space is checked only when
			// the card is present and something must be downloaded, and its result replaces the SD
			// flag. Any problem, or a missing license, goes to the logo state, which shows the
			// message; otherwise the installer finishes.
			case STATE_CHECK_EXTERNAL_STORAGE:
				errorPresent[ERROR_NO_SD] = hasSDCard();
				// Clearing first is required because validateFiles only appends.
				mRequiredResources.clear();
				currentDownloadFile = 0;
				errorPresent[ERROR_FILES_NOT_VALID] = validateFiles();
				if(errorPresent[ERROR_NO_SD] == 0 && errorPresent[ERROR_FILES_NOT_VALID] != 0)
					errorPresent[ERROR_NO_SD] = checkSDAvailable();

				if(errorPresent[ERROR_NO_SD] != 0 || errorPresent[ERROR_FILES_NOT_VALID] != 0)
					mState = STATE_SOLSATRA_LOGO;
				else
				{
					mState = STATE_FINALIZE;
					if(!mbLicense) //if no valid license then return to show license message
						mState = STATE_SOLSATRA_LOGO;
				}
				break;
			// loadMenu gets a rising step each frame and returns true when loading is done; only
			// then is the next screen chosen, with a missing license taking priority over storage
			// problems.
			case STATE_SOLSATRA_LOGO:
				if(mView.loadMenu(m_nLogoStep++))
				{					
					if(!mbLicense) //if no valid license then to inform
					{
						mTitleString = GLResLoader.getString(getLangStringIndex(miLicenseMessage),this);
						mState = STATE_PIRACY_ERROR;
						break;
					}
					if(errorPresent[ERROR_NO_SD] != 0)
					{
						mState = STATE_SOLVE_ERROR;
						mStatus = STATUS_NO_EXTERNAL_STORAGE_FOUND;
						setErrorString();
						// Recomputes megNeeded before the $ in the storage message is replaced
						// with it.
						checkSDAvailable();
						mTitleString = getRealSizeNeddedString(mTitleString); 
					}
					else
					{
						if(errorPresent[ERROR_FILES_NOT_VALID] != 0)
							mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_FILES), this);

						if(isAirplaneModeOn(this))
						{
							mState = STATE_AIRPLANE_MODE_ENABLE;
							mTitleString = GLResLoader.getString(getLangStringIndex(R.string.AIRPLANE_MODE_ENABLE), this);
						}
						else
						{
							mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_FILES), this);
							mState = STATE_DOWNLOAD_FILES_QUESTION;							
						}
					}

					GLMediaPlayer.playInstallerMusic( 0, 1.0f, 1, mView.mContext);
				}
				break;
			case STATE_DOWNLOAD_FILES_QUESTION:
				action = mView.updateMenu();
				if(action == ACTION_YES)
				{
					// isWifiAlive also opens connections to both archive hosts, so a Wi-Fi link
					// without internet access counts as no Wi-Fi here.
					if(!isWifiAlive())
					{
						mState = STATE_NO_WIFI;
						mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_NO_WIFI), this);
					}
					else 
					{
						currentNetUsed = 1;
						mTitleString = getMessage(R.string.DOWNLOADING);
						mSubstate = SUBSTATE_DOWNLOAD_CREATE_CLIENT;
						mState = STATE_DOWNLOAD_FILES;						
					}
				}
				else if(action == ACTION_NO)
				{
					mTitleString = GLResLoader.getString(getLangStringIndex(R.string.CLOSE_APPLICATION), this);
					mState = STATE_EXIT_QUESTION;
				}
				// Touch state is reset every frame of this state, so the next screen starts with
				// no pending touch.
				cleanTouch();
				break;
			case STATE_DOWNLOAD_FILES:
				switch(mSubstate)
				{
					// Each sub-step takes one frame: build a client and count the files, open the
					// archive, then download one file per frame until currentDownloadFile reaches
					// len.
					case SUBSTATE_DOWNLOAD_CREATE_CLIENT:
						mClientHTTP = new HttpClient();
						mStatus = STATUS_NO_ERROR;
						len = mRequiredResources.size();
						mSubstate = SUBSTATE_CHECK_MASTER_FILE;
						break;
					case SUBSTATE_CHECK_MASTER_FILE:
						if(checkMasterFile())
						{
							mSubstate = SUBSTATE_DOWNLOAD_DOWNLOAD_FILE;
						}
						else
						{
							mState = STATE_ERROR;
							setErrorString();

							if(mClientHTTP != null)
							{
								mClientHTTP.close();
								mClientHTTP = null;
							}
						}
						break;
					case SUBSTATE_DOWNLOAD_DOWNLOAD_FILE:
						// Install returns 0 on success, so the counter advances only for a file
						// written in full.
						if(Install(currentDownloadFile) == 0)
						{
							currentDownloadFile++;
							if(currentDownloadFile == len)
							{
								// The archive stream and client are closed before extraction; the
								// sound archive is then unpacked from disk whether or not it was
								// downloaded this time.
								destroyObjects(mDIStream, null, null, mClientHTTP);
								if(unZipSounds() != 0)
								{
									mState = STATE_ERROR;
									setErrorString();
									break;
								}
								
								mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOADING_DOWNLOAD_SUCCES), this);
								cleanTouch();
								mState = STATE_DOWNLOAD_FILES_SUCCESFUL;
	
								// When the download finished while the installer waited in the
								// background, the activity is brought back to the front so the
								// user sees the result.
								if(m_bDownloadBackground)
								{
									DBG("Success download, opening app: "+getClass().getName());
	
									// Bring the installer back to front
									Intent intent = getIntent();
									try
									{			
										intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						                startActivity(intent);
									}
									catch(Exception e)
									{
									}
								}
							}
						}
						else
						{
							mState = STATE_ERROR;
							setErrorString();
							if(mClientHTTP != null)
							{
								mClientHTTP.close();
								mClientHTTP = null;
							}
						}
						break;
				}
							
				// validate error
				if(m_bDownloadBackground && mState == STATE_ERROR )
				{
					// In background mode an error is not shown: the installer goes back to waiting
					// for Wi-Fi, and lastFile is reset because the next attempt reads a new
					// archive stream from its start.
					DBG("Error: downloading in background, send to waitting for Wi-fi");
					lastFile = 0;
					mTitleString = GLResLoader.getString(getLangStringIndex(R.string.SEARCHING_WIFI), this);
					mState = STATE_WATTING_FOR_WIFI;
				}
				break;
			case STATE_DOWNLOAD_FILES_SUCCESFUL:
				// Any released touch within the view's full area ends the installer and launches
				// the game.
				if(isTouchOver(0, 0, InstallerView.mWidth, InstallerView.mHeight) && isTouchReleased())
				{
					mState = STATE_FINALIZE;
					launchGame = true;
				}
				break;
			// YES retries from a fresh client and stream but keeps currentDownloadFile, so files
			// already written are not fetched again; NO quits without launching.
			case STATE_ERROR:
				action = mView.updateMenu();
				if(action == ACTION_YES) 
				{
					lastFile = 0;
					if(isWifiAlive())
					{						
						mTitleString = getMessage(R.string.DOWNLOADING);
						mSubstate = SUBSTATE_DOWNLOAD_CREATE_CLIENT;
						mState = STATE_DOWNLOAD_FILES;
					}
					else
					{
						mState = STATE_NO_WIFI;
						mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_NO_WIFI), this);
						cleanTouch();
					}
				}
				else if(action == ACTION_NO)
				{
					mState = STATE_FINALIZE;
					launchGame = false;
				}
				break;
			case STATE_EXIT_QUESTION:
				action = mView.updateMenu();
				if(action == ACTION_YES)
				{
					launchGame = false;
					mState = STATE_FINALIZE;
				}
				else if(action == ACTION_NO)
				{
					if(isAirplaneModeOn(this))
					{
						mState = STATE_AIRPLANE_MODE_ENABLE;
						mTitleString = GLResLoader.getString(getLangStringIndex(R.string.AIRPLANE_MODE_ENABLE), this);
					}
					else
					{
						mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_FILES), this);
						mState = STATE_DOWNLOAD_FILES_QUESTION;
					}
				}
				break;
			// Only the missing-storage status is handled on YES: the card is checked again, files
			// revalidated and free space recomputed. Too little space keeps this state with the
			// size message; enough space leads to the Wi-Fi check, or to finalize when nothing is
			// missing.
			case STATE_SOLVE_ERROR:
				action = mView.updateMenu();
				if(action == ACTION_YES)
				{
					switch(mStatus)
					{
						case STATUS_NO_EXTERNAL_STORAGE_FOUND:
							mStillHasError = hasSDCard();
							if(mStillHasError == 0)
							{
								currentDownloadFile = 0;
								mRequiredResources.clear();
								errorPresent[ERROR_FILES_NOT_VALID] = validateFiles();
								if(errorPresent[ERROR_FILES_NOT_VALID] != 0)
								{
									if(checkSDAvailable() != 0)
									{
										mStatus = STATUS_NO_EXTERNAL_STORAGE_FOUND;
										mTitleString = getRealSizeNeddedString(mTitleString);
										// This break leaves the switch before mStatus is cleared
										// below, so the storage status stays set for the next YES.
										break;
									}
									else
									{
										if(!isWifiAlive())
										{
											mState = STATE_NO_WIFI;
											mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_NO_WIFI), this);
											cleanTouch();
										}
										else
										{
											mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_FILES), this);
											mState = STATE_DOWNLOAD_FILES_QUESTION;
											
										}
									}
								}
								else
								{
									mState = STATE_FINALIZE;
									mStatus = STATUS_NO_ERROR;
								}
								mStatus = STATUS_NO_ERROR;
							}
						default:
							break;
					}
					break;
				}
				else if(action == ACTION_NO)
				{
					launchGame = false;
					mState = STATE_FINALIZE;
					break;
				}
				break;
			case STATE_NO_WIFI:
				action = mView.updateMenu();
				if(action == ACTION_YES)
				{
					mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_WAIT_WIFI), this);
					mState = STATE_FIND_WIFI;
				}
				else if(action == ACTION_NO)
				{
					// The mobile-data prompt uses 1024-based units with whole-number division, so
					// 5,000,000 bytes shows as 4MB.
					String size;
					if(mRequiredSize < 1024)
						size = "" + mRequiredSize + "B";
					else if(mRequiredSize < 1024 * 1024)
						size = "" + mRequiredSize / 1024 + "KB";
					else
						size = "" + mRequiredSize / (1024 * 1024) + "MB";

					mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_CONFIRM_3G), this).replace("%", size);
					mState = STATE_CONFIRM_3G;
				}
				else if(action == ACTION_CANCEL)
				{
					mState = STATE_FINALIZE;
					launchGame = false;
				}
				break;
			case STATE_NO_DATA_CONNECTION_FOUND:
				action = mView.updateMenu();
				if(action == ACTION_YES)
				{
					mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_WAIT_WIFI), this);
					mState = STATE_FIND_WIFI;
				}
				else if(action == ACTION_NO)
				{
					mState = STATE_FINALIZE;
					launchGame = false; //don't download
				}
				break;
			case STATE_FIND_WIFI:
				// activateWifi advances one step per frame; a negative result ends the search.
				int res = activateWifi();
				
				// -1 together with the security state means Wi-Fi could not be switched on; the
				// state set by activateWifi is kept and only its message is set.
				if(res == -1 && mState == STATE_ERROR_WIFI_SECURITY)
					mTitleString = GLResLoader.getString(getLangStringIndex(R.string.ERROR_WIFI_NOT_ENABLE), this);
				else if(res < 0)
				{
					mTitleString = GLResLoader.getString(getLangStringIndex(R.string.NO_WIFI_DETECTED), this);
					mState = STATE_CONFIRM_WATTING_FOR_WIFI;
				}
				break;
			case STATE_CONFIRM_WATTING_FOR_WIFI:
				action = mView.updateMenu();
				if(action == ACTION_YES)
				{
					mTitleString = GLResLoader.getString(getLangStringIndex(R.string.SEARCHING_WIFI), this);
					mState = STATE_WATTING_FOR_WIFI;
				}
				else if(action == ACTION_NO)
				{
					mState = STATE_NO_WIFI;
					mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_NO_WIFI), this);
				}
				break;
			case STATE_WATTING_FOR_WIFI:
				// Called on every frame of this state but registers the receiver only once; it
				// also sets background mode and moves the task to the back.
				initWifiListener();
				
				action = mView.updateMenu();
				if(action == ACTION_CANCEL)
				{
					m_bDownloadBackground=false;
					removeWifiListener();
					DBG("End waitting for wifi");

					mState = STATE_NO_WIFI;
					mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_NO_WIFI), this);
				}
				break;	
			// Reads the bundled key, then asks the validation server only when the stored record
			// does not match and no record file exists yet. The answer is written to the record
			// file, so later launches skip the request; an unresolvable host instead allows a
			// limited number of launches through hasFreeRetry.
			case STATE_CHECK_PIRACY:

				String key;
				byte[] fileData = GLResLoader.getRawResource(R.raw.serialkey, this);
				if( fileData != null)
				{
					key = new String(fileData);
				}
				else
					key = "Invalid";

				// A stored record holding this device's id counts as licensed without any network
				// request.
				mbLicense = isValidLicense();
				if(!mbLicense && !existLicenseFile()) //make http conection to validate serialKey (online)
				{
					GLDebug.INFO("Piracy","License not found in RMS");

					try
					{ 
						String serverURL = SERVER_PIRACY.replace("#KEY#", key).replace("#PRODUCT_ID#", PRODUCT_ID) + "&imei=" + mDeviceInfo.getDeviceId();

						GLDebug.INFO("Piracy","serverURL "+SERVER_PIRACY);

						HttpURLConnection http = (HttpURLConnection)new java.net.URL(serverURL).openConnection();
						http.setRequestMethod("GET");
						http.getResponseCode();						
						InputStream is = http.getInputStream();

						// Only the first read of up to 512 bytes is used; the license is valid
						// when the reply begins with OK.
						byte[] buf = new byte[512];
						is.read(buf);						
						String responseBody = new String(buf);
						
						GLDebug.INFO("Piracy","responseBody "+responseBody);
						
						mbLicense = responseBody.substring(0,2).compareTo("OK")==0;
						
						if(mbLicense)
						{
							GLDebug.INFO("Piracy","License Valid Saving RMS");   
							EncryptFile KeyFile = new EncryptFile(RMS_LICENSE_FILE);
							// The device id is stored so that isValidLicense matches it on later
							// launches.
							KeyFile.write(new String(mDeviceInfo.getDeviceId()).getBytes());
							KeyFile.close();
						}
						else
						{
							GLDebug.INFO("Piracy","License InValid Saving RMS");   
							
							//make fake file...
							EncryptFile KeyFile = new EncryptFile(RMS_LICENSE_FILE);
							String fakeKey = key;

							KeyFile.write(fakeKey.getBytes());
							KeyFile.close();
							
							mbLicense = false;
							miLicenseMessage = R.string.INVALID_LICENSE;							
						}						 				 
					}
					catch (java.net.UnknownHostException e) // if not available internet in first time need check piracy in next run
					{ 
						// Failing to resolve the host is treated as no internet: a counted free
						// launch is allowed, and the message asks for online validation once the
						// count is spent.
						mbLicense = hasFreeRetry();
						miLicenseMessage = R.string.SERVER_VALIDATE_REQUIRED;
						
						GLDebug.INFO("Piracy","No internet avaliable, can use free? "+mbLicense);
					} 
					catch (Exception e)
					{ 						
						// Any other failure leaves mbLicense false without writing a record, so
						// the request is tried again on the next launch.
						e.printStackTrace();
					}
				}
				
				// A record that exists but does not match gives the invalid-license message,
				// whether it was read earlier or just written.
				if(!mbLicense && existLicenseFile())
					miLicenseMessage = R.string.INVALID_LICENSE;

				mState = STATE_CHECK_EXTERNAL_STORAGE;
				break;
			case STATE_PIRACY_ERROR:
				action = mView.updateMenu();
				
				if(action == ACTION_YES)  //finish
				{
					mState = STATE_FINALIZE;
					launchGame = false;
				}
				break;
			// YES proceeds only if the active network is already mobile and reaches both hosts;
			// Wi-Fi is then switched off, and currentNetUsed 0 makes the download message name the
			// carrier network.
			case STATE_CONFIRM_3G:
				action = mView.updateMenu();

				if(action == ACTION_YES)
				{
					if(isOtherNetAlive())
					{
						currentNetUsed = 0;
						mWifiManager.setWifiEnabled(false);
						mTitleString = getMessage(R.string.DOWNLOADING);
						mSubstate = SUBSTATE_DOWNLOAD_CREATE_CLIENT;
						mState = STATE_DOWNLOAD_FILES;
					}
					else
					{
						mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_NO_DATA_NET), this);
						mState = STATE_NO_DATA_CONNECTION_FOUND;
					}
				}
				else if(action == ACTION_NO)
				{
					mState = STATE_NO_WIFI;
					mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_NO_WIFI), this);
				}
				break;
			
			// YES does nothing while airplane mode is still on, so this prompt stays until the
			// user turns it off.
			case STATE_AIRPLANE_MODE_ENABLE:
				action = mView.updateMenu();
				if(action == ACTION_YES)
				{
					if(!isAirplaneModeOn(this))
					{
						if(!isWifiAlive())
						{
							mState = STATE_NO_WIFI;
							mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_NO_WIFI), this);
						}
						else 
						{
							currentNetUsed = 1;
							mTitleString = getMessage(R.string.DOWNLOADING);
							mSubstate = SUBSTATE_DOWNLOAD_CREATE_CLIENT;
							mState = STATE_DOWNLOAD_FILES;						
						}
					}
				}
				else if(action == ACTION_NO)
				{
					mTitleString = GLResLoader.getString(getLangStringIndex(R.string.CLOSE_APPLICATION), this);
					mState = STATE_EXIT_QUESTION;
				}
				cleanTouch();
				break;
			// The message is reset on every frame; only NO leaves this state.
			case STATE_ERROR_WIFI_SECURITY:
				mTitleString = GLResLoader.getString(getLangStringIndex(R.string.ERROR_WIFI_NOT_ENABLE), this);
				action = mView.updateMenu();
				if(action == ACTION_NO)
				{
					mState = STATE_NO_WIFI;
					mTitleString = GLResLoader.getString(getLangStringIndex(R.string.DOWNLOAD_NO_WIFI), this);
				}
				break;
		}
	}

	public void paint()
	{
		mView.repaint();
	}

	/**
	 * True only when the active network is Wi-Fi and both archive locations accept a connection;
	 * the two connections block the calling thread while they are made. It also stores the network
	 * info in mNetInfo for activateWifi.
	 */
	public boolean isWifiAlive()
	{
		mNetInfo = mConnectivityManager.getActiveNetworkInfo();
		
		if(mNetInfo != null)
		{
			GLDebug.DBG("GameInstaller::isWifiAlive()", "mNetInfo.getTypeName(): " + mNetInfo.getTypeName());
			GLDebug.DBG("GameInstaller::isWifiAlive()", "mNetInfo.getType(): " + mNetInfo.getType());
		}
		else
		{
			GLDebug.DBG("GameInstaller::isWifiAlive()", "mNetInfo = null, thus no connection");
		}

		GLDebug.DBG("GameInstaller::isWifiAlive()", "ConnectivityManager.TYPE_WIFI: " + ConnectivityManager.TYPE_WIFI);
		
		return (mNetInfo != null  && mNetInfo.getType() == ConnectivityManager.TYPE_WIFI)
								  && canReach(SERVER_URL + SERVER_RESOURCE)
								  && canReach(SERVER_URL_HTC + SERVER_RESOURCE_HTC);
	}

	/**
	 * Advances Wi-Fi setup one step per call through wifiStep: 0 enable Wi-Fi, 1 create the lock,
	 * 2 acquire it, 3 wait for connection info, 4 wait until isWifiAlive passes. A step that
	 * decrements wifiStep repeats on the next call because of the increment at the end. Returns 0
	 * while in progress, 1 once connected (with the download states set) and -1 on failure.
	 */
	public int activateWifi()
	{
		int result = 0;
		
		switch(wifiStep)
		{
			case 0:
				try
				{
					if(mWifiManager.isWifiEnabled() == false)
					{
						mWifiManager.setWifiEnabled(true);
						// Step 0 repeats on the next call to confirm that Wi-Fi came on before
						// moving on.
						wifiStep--;
					}
				}
				catch(Exception e)
				{
					mState = STATE_ERROR_WIFI_SECURITY;
					// Returning here skips the increment, so the next call tries step 0 again.
					return -1;
				}
				break;
			case 1:
				if(mWifiLock == null)
				{
					mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Installer");
					wifiStep--;
				}
				break;
			case 2:
				if(!mWifiLock.isHeld())
				{
					mWifiLock.acquire();
					wifiStep--;
				}
				break;
			case 3:
				if(mWifiManager.getConnectionInfo() == null)
				{
					wifiStep--;
					netLookupRetry++;
	
					try
					{
						Thread.sleep(1000);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					// After more than NET_RETRY_MAX one-second retries the search reports -1 while
					// staying at step 3.
					if(netLookupRetry > NET_RETRY_MAX)
					{
						result = -1; //no Wi-fi detected (or no saved connection finded)
						
						if(mClientHTTP != null)
						{
							mClientHTTP.close();
							mClientHTTP = null;
						}
					}
				}
				else
					netLookupRetry = 0;
				
				break;
			case 4:
				if(!isWifiAlive())
				{
					wifiStep--;
					netLookupRetry++;
					try
					{
						Thread.sleep(1000);
					}
					catch(Exception e)
					{
					}
					if(netLookupRetry > NET_RETRY_MAX)
					{
						if(mNetInfo == null)
						{
							result = -1; //no Wi-fi detected(no saved connection finded)
														
							if(mClientHTTP != null)
							{
								mClientHTTP.close();
								mClientHTTP = null;
							}
						}
						else
						{
							result = -1; // something at security
						}
						
						cleanTouch();
						// -1 becomes 0 after the final increment, so the next search starts again
						// at step 0 with a fresh retry count.
						wifiStep = -1;
						netLookupRetry = 0;
					}
					break;
				}
				// After the final increment wifiStep is 1, so a later search skips enabling Wi-Fi
				// and starts from the lock steps.
				netLookupRetry = -1;
				wifiStep = 0;

				currentNetUsed = 1;
				mTitleString = getMessage(R.string.DOWNLOADING);
				mSubstate = SUBSTATE_DOWNLOAD_CREATE_CLIENT;
				mState = STATE_DOWNLOAD_FILES;
				
				result = 1; // 1 is ok, the Wi-fi is active
				break;
		}
		
		wifiStep++;
		return result;
	}

	/**
	 * Same check as isWifiAlive, but for the mobile network type.
	 */
	public boolean isOtherNetAlive()
	{
		mNetInfo = mConnectivityManager.getActiveNetworkInfo();
		
		if(mNetInfo != null)
		{
			GLDebug.DBG("GameInstaller::isOtherNetAlive()", "mNetInfo.getTypeName(): " + mNetInfo.getTypeName());
			GLDebug.DBG("GameInstaller::isOtherNetAlive()", "mNetInfo.getType(): " + mNetInfo.getType());
		}
		else
		{
			GLDebug.DBG("GameInstaller::isOtherNetAlive()", "mNetInfo = null, thus no connection");
		}

		GLDebug.DBG("GameInstaller::isOtherNetAlive()", "ConnectivityManager.TYPE_MOBILE: " + ConnectivityManager.TYPE_MOBILE);

		return (mNetInfo != null && mNetInfo.getType() == ConnectivityManager.TYPE_MOBILE)
								 && canReach(SERVER_URL + SERVER_RESOURCE) // requires to have Internet connectivity (like when using WIFI)
								 && canReach(SERVER_URL_HTC + SERVER_RESOURCE_HTC);

	}

	/**
	 * True when a connection to the address can be opened; it only connects and disconnects and
	 * reads no response. Any IOException, including an unknown host, gives false. The cast means
	 * the address must use HTTP or HTTPS.
	 */
	public boolean canReach(String address)
	{
		try
		{
			URL aURL = new URL(address);
			URLConnection mConn = aURL.openConnection();
			mConn.connect(); 
			((HttpURLConnection) mConn).disconnect();
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns the LANG_ index whose ISO3Languages row lists mLang. For the two Portuguese rows,
	 * which share a language code, the country must equal the row's second column: por with BRA
	 * gives LANG_BR, por with PRT gives LANG_PT, por with any other country falls through. A
	 * Japanese match returns English, and no match returns DEFAULT_LANG. Example: fre matches row
	 * 1, column 1, giving LANG_FR.
	 */
	public int getLanguage(String mLang, String mCountry)
	{
		int i = 0, j = 0;
		int language = DEFAULT_LANG;

		for(i = 0; i < LANG_TOTAL; i++)
		{
			for(j = 0; j < LANG_MAX_NAME; j++)
			{
				if(mLang.compareToIgnoreCase(ISO3Languages[i][j]) == 0)
				{
					if(i == LANG_BR || i == LANG_PT)
					{
						if(mCountry.compareToIgnoreCase(ISO3Languages[i][1]) == 0)
						{
							return i;
						}
					}
					else
					{
						if(i == LANG_JP)
						{
							i = DEFAULT_LANG;
						}
						return i;
					}
				}
			}
		}
		
		return language;
	}

	/**
	 * Maps a string id to its entry for the current language: ids above FIRST_STRING move by 31
	 * per language plus 1 for any language other than English. Example: for LANG_DE (2), id n
	 * becomes n + 62 + 1 = n + 63.
	 */
	public int getLangStringIndex(int groupID)
	{
		// no localized for this string
		if(groupID > R.string.FIRST_STRING)
			return ((mCurrentLang * 31) + groupID) + ((mCurrentLang > LANG_EN) ? 1 : 0);
		else
			return groupID;
	}

	/**
	 * Gets the system services used later, sets a full-screen window that keeps the screen on with
	 * volume keys bound to music, and creates the installer view unless a game instance already
	 * exists.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		DBG("onCreate");
		super.onCreate(savedInstanceState);

		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mDeviceInfo = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setVolumeControlStream (AudioManager.STREAM_MUSIC);
		
		// Window features must be requested before content is set, which happens below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mStatus = STATUS_NO_ERROR;
		launchGame = false;
		// With a live game instance no view is created, and run() skips its loop and starts the
		// game activity straight away.
		mGameStarted = Nova.mThis != null;
		DBG("GameStarted: " + mGameStarted);
		TASK("GameStarted: " + mGameStarted);

		if(!mGameStarted)
		{
			mView = new InstallerView(this);
			setContentView(mView);
		}
	}

	/**
	 * Chooses the message from mStatus: missing storage, network unavailable, or a generic retry
	 * message for anything else, file not found included.
	 */
	public void setErrorString()
	{
		int stringIndex = R.string.DOWNLOADING_ERROR_RETRY;
		
		if(mStatus == STATUS_NO_EXTERNAL_STORAGE_FOUND)
			stringIndex = R.string.DOWNLOAD_NO_EXTERNAL_STORAGE;
		else if(mStatus == STATUS_NETWORK_UNAVALIABLE)
			stringIndex = R.string.DOWNLOAD_NO_NETWORK;
		
		mTitleString = GLResLoader.getString(getLangStringIndex(stringIndex), this);
	}
	
	/**
	 * Replaces every $ in the title with megNeeded, so checkSDAvailable must have run first.
	 */
	public String getRealSizeNeddedString(String title)
	{
		return title.replace("$", ""+megNeeded);
	}
	
	/**
	 * Chooses where a retry resumes: the storage check after a storage error, otherwise a new
	 * download client.
	 */
	public void setNextStateFromError()
	{
		if(mStatus == STATUS_NO_EXTERNAL_STORAGE_FOUND)
			mState = STATE_CHECK_EXTERNAL_STORAGE;
		else 
		{
			mSubstate = SUBSTATE_DOWNLOAD_CREATE_CLIENT;
			mState = STATE_DOWNLOAD_FILES;
		}
	}

	/**
	 * Returns the localized string; for DOWNLOADING it fills % with the required size in
	 * 1000-based units and @ with the network in use, the carrier network when currentNetUsed is 0
	 * and Wi-Fi otherwise. Example: 17,183,181 bytes shows as 17MB.
	 */
	public String getMessage(int messageID)
	{ 
		String res = GLResLoader.getString(getLangStringIndex(messageID), this);
		String size, conName;
		switch(messageID)
		{
			case R.string.DOWNLOADING:
				if(mRequiredSize < 1000)
					size = "" + mRequiredSize + "B";
				else if(mRequiredSize < 1000000)
					size = "" + mRequiredSize / 1000 + "KB";
				else
					size = "" + mRequiredSize / 1000000 + "MB";
				
				DBG("currentNetUsed: "+currentNetUsed);				
				conName = GLResLoader.getString(getLangStringIndex(R.string.WIFI), this);
				if(currentNetUsed == 0)
				{
					DBG("SETTING : 0");
					conName = GLResLoader.getString(getLangStringIndex(R.string.CARRIER_NETWORK), this);
				}
				
				res = res.replace("%", size).replace("@",conName);					
				break;

			default:
				break;
		}
		return res;
	}

	/**
	 * Returns 0 when external storage is mounted, even read-only, and 1 otherwise; callers treat
	 * any nonzero value as an error flag.
	 */
	public int hasSDCard()
	{
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) ? 0 : 1;
	}
	
	/**
	 * Returns 0 when free space on external storage covers the required files plus 8 MB, else 1,
	 * and leaves the needed figure in megNeeded. Both sides are whole megabytes rounded down:
	 * required files totalling 17,183,181 bytes give 16 + 8 = 24 MB. mRequiredResources must
	 * already be filled.
	 */
	public int checkSDAvailable()
	{
		File sdCard = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(sdCard.getPath());
		// Both factors are cast to long before multiplying so the byte count of a large card does
		// not overflow int.
		long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
		long megAvailable = bytesAvailable / (1024 * 1024);

		megNeeded = 0;
		int resSize = mRequiredResources.size();
		for(int i = 0; i < resSize; i++)
		{
			int index = (mRequiredResources.get(i)).intValue();
			megNeeded += mCurrentResourcesFilesSize[index];
		}
		megNeeded = (megNeeded / (1024 * 1024)) + 8; // add free extra space like temp

		return (megAvailable >= megNeeded) ? 0 : 1;
	}

	/**
	 * Starts the installer thread on the first start only; later onStart calls, such as when the
	 * task returns from the background, do not start a second one.
	 */
	protected void onStart()
	{
		DBG("onStart");
		DBG("mInstallerStarted: " + mInstallerStarted);
		super.onStart();
		if(!mInstallerStarted)
		{
			mInstallerStarted = true;
			mAssetManager = getAssets();
			new Thread(this).start();
		}
	}

	/**
	 * Releases the client, receiver, Wi-Fi lock and view, and clears the start flags.
	 */
	protected void onDestroy()
	{
		DBG("onDestroy");
		super.onDestroy();

		if(mClientHTTP != null)
		{
			mClientHTTP.close();
			mClientHTTP = null;
		}
		removeWifiListener();
		if(mWifiLock != null && mWifiLock.isHeld())
			mWifiLock.release();
		if(mView != null)
		{
			mView.freeResources();
			mView = null;
		}
		mAssetManager = null;
		mInstallerStarted = false;
		mGameStarted = false;
	}

	protected void onPause()
	{
		DBG("onPause");
		super.onPause();
	}

	protected void onResume()
	{
		DBG("onResume");
		super.onResume();
	}

	protected void onStop()
	{
		DBG("onStop");
		super.onStop();
	}

	protected void onRestart()
	{
		DBG("onRestart");
		super.onRestart();
	}

	/**
	 * Forwards to the view when it exists; without a view, as when the game was already running,
	 * this does nothing.
	 */
	public final void PROGRESS(int value, int max)
	{
		if(mView != null)
			mView.setProgress(value, max);
	}

	public final void TASK(String msg)
	{
		if(mView != null)
			mView.setCurrentTask(msg);
	}

	/**
	 * Always logs; the view's log gets the line only when a view exists.
	 */
	public final void DBG(String msg)
	{
		GLDebug.DBG("GameInstaller", msg);
		if(mView != null)
			mView.addLog(msg);
	}

	/**
	 * Static so it can be called without an instance; it relies on the static mView.
	 */
	public static final void ERR(String msg)
	{
		GLDebug.ERR("GameInstaller", "ERROR: " + msg);
		if(mView != null)
			mView.addLog(msg);
	}

	/** TOUCH FUNCTIONS **/
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only the last event is kept, and update() reads it on its next frame, so a press and
		// release within one frame leave only the release.
		mTouchX = (int) event.getX();
		mTouchY = (int) event.getY();

		// Other actions, such as a cancel, leave mTouchState as it was.
		if(event.getAction() == MotionEvent.ACTION_MOVE)
		{
			mTouchState = ACTION_MOVE;
		}
		else if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			mTouchState = ACTION_DOWN;
		}
		else if(event.getAction() == MotionEvent.ACTION_UP)
		{
			mTouchState = ACTION_UP;
		}
		
		return true;
	}

	/**
	 * Inclusive on all four edges, so a touch at exactly x + width still counts; a cleared touch
	 * at -1 never lies inside an area starting at 0.
	 */
	public static boolean isTouchOver(int x, int y, int width, int height)
	{
		return ((mTouchX >= x && mTouchX <= (x + width)) && (mTouchY >= y && mTouchY <= (y + height)));
	}

	public static boolean isTouchReleased()
	{
		return mTouchState == ACTION_UP;
	}

	/**
	 * Resets to the values that isTouchReleased and isTouchOver treat as nothing pressed.
	 */
	public static void cleanTouch()
	{
		mTouchX = -1;
		mTouchY = -1;
		mTouchState = -1;
	}

	/*****************************************/

	/** KEYS FUNCTIONS **/
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Volume and camera keys return false so the system still handles them; every other key,
		// back included, is consumed.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_CAMERA)
			return false;
		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_CAMERA)
			return false;
		return true;
	}

	/**********************************************/
	
	/** general functionality **/
	public boolean hasFreeRetry()
	{	
		// Counts launches without server validation in byte 12 of a 512-byte record otherwise
		// filled with random bytes, and returns true while the new count is from 1 to
		// MAX_FREE_TRIES. The first run creates the record with count 1 and returns true; the next
		// reads 1, stores 2, returns true; the one after stores 3 and returns false. Any read or
		// write failure returns false.
		File rms = new File(RMS_FREE_FIlE); //RMS
		String srcKey = new String(mDeviceInfo.getDeviceId());
		boolean res;
		
		if(rms.exists())
		{
			try
			{
				byte[] byteKey = new byte[RMS_FIELD_SIZE];
				EncryptFile KeyFile = new EncryptFile(RMS_FREE_FIlE);
				KeyFile.read(byteKey);

				KeyFile.close();				
				// Byte arithmetic wraps, so a count past 127 turns negative; the > 0 test keeps
				// such values from passing.
				byte launches = (byte)(byteKey[12]+1);
			
				for (int i=0; i<RMS_FIELD_SIZE; i++)
					byteKey[i] = (byte) (Math.random()*128);
					
				res = (launches>0 && launches<=MAX_FREE_TRIES);

				byteKey[12] = launches;
				KeyFile.write(byteKey);
				KeyFile.close();
			}
			catch(Exception e)
			{
				res = false;
			}
		}
		else
		{
			res = true; //first time progress
			try
			{
				EncryptFile KeyFile = new EncryptFile(RMS_FREE_FIlE);
				byte[] byteKey = new byte[RMS_FIELD_SIZE];
				
				for (int i=0; i<RMS_FIELD_SIZE; i++)
					byteKey[i] = (byte) (Math.random()*128);
				byteKey[12] = 1;
				KeyFile.write(byteKey);
				KeyFile.close();
			}
			catch(Exception e)
			{			
				res = false;
			}
		}
		
		return res; 
	}
	
	public boolean existLicenseFile()
	{
		File rms = new File(RMS_LICENSE_FILE); //RMS
		
		return rms.exists();	
	}
	
	/**
	 * True when the stored record, as read back through EncryptFile, begins with this device's id;
	 * a missing file or a read failure gives false.
	 */
	public boolean isValidLicense()
	{
		boolean res = false;
		File rms = new File(RMS_LICENSE_FILE); //RMS
		String srcKey = new String(mDeviceInfo.getDeviceId());
		if(rms.exists())
		{
			try
			{
				byte[] byteKey = new byte[RMS_FIELD_SIZE];
				EncryptFile KeyFile = new EncryptFile(RMS_LICENSE_FILE);
				KeyFile.read(byteKey);
				KeyFile.close();
				String fileKey = new String(byteKey);
				// Only the first srcKey.length() characters are compared, so the rest of the
				// 512-byte record does not matter.
				res = srcKey.regionMatches(0, fileKey, 0, srcKey.length()); //search and validate if exist imei
			}
			catch(Exception e)
			{
				e.printStackTrace();
				res = false;
			}
		}
		
		return res; 		
	}

	/**
	 * Sets background mode on every call but does the rest only when no receiver exists: stops the
	 * installer sounds, moves the task to the back and registers the receiver.
	 */
	public void initWifiListener()
	{
		m_bDownloadBackground=true;
		
		if(wifiChangeListener == null)
		{
			GLMediaPlayer.stopAllInstallerSounds();
			
			// insert listener
			moveTaskToBack(true); 
			changeWiFiListener(this);	
		}
	}

	/**
	 * Does nothing when no receiver is set, so onDestroy can call it unconditionally.
	 */
	public void removeWifiListener()
	{
		if(wifiChangeListener != null)
		{
			unregisterReceiver(wifiChangeListener);
			wifiChangeListener = null;
		}
	}
	
    /**
     * Registers a receiver for network state changes. When Wi-Fi is enabled and no scan is
     * running, it starts a thread that calls activateWifi repeatedly under the activity's monitor
     * until it returns nonzero or background mode is cancelled.
     */
    public void changeWiFiListener(final Context context)
    {
    	DBG("start wifi listener");
    	
        wifiChangeListener = new BroadcastReceiver() 
        {
            @Override
            public void onReceive(final Context context,final Intent intent) 
            {
            	final String action = intent.getAction();
            	
            	DBG(action);
            	
            	final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            	
                if( WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))
                {
                	// m_bScanningWifi keeps later broadcasts from starting a second scan while one
                	// runs.
                	if( wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED && m_bScanningWifi==false )
                	{
                		m_bScanningWifi = true;
                		
                		// The scan sleeps and reaches the servers, so it runs on a thread of its own; each
                		// step takes turns with the installer's update, and a cancel ends the scan.
                		new Thread()
                		{
                			public void run()
                			{
                				DBG("start wifi scan");

                				int result=0;

                				while(result==0)
                				{
                					synchronized(GameInstaller.this)
                					{
                						// A cancel that cleared background mode ends the loop with
                						// -1 without touching the Wi-Fi steps.
                						result = m_bDownloadBackground ? activateWifi() : -1; 

                						if(result>0)
                						{
                							DBG("internet found start to download");
                							// On success activateWifi has already set the download
                							// states, so update() starts downloading on its next
                							// frame and the receiver is no longer needed.
                							removeWifiListener();
                						}
                						else if(result<0)
                						{
                							DBG("no internet found");

                							// Resetting the counters lets a later broadcast start
                							// a fresh search from step 0; the loop ends because
                							// the result is nonzero.
                							netLookupRetry = -1;
                							wifiStep = 0;
                						}
                					}
                				}

                				m_bScanningWifi = false;

                				DBG("end wifi scan");
                			}
                		}.start();
                	}
                	else
                	{
                		DBG("wifi scanning in progress ");
                	}
                }
            }
        };
        
        // Only network state changes are received; the receiver stays registered until
        // removeWifiListener runs.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(wifiChangeListener, filter);
    }
	
	/**
	 * Reads the system airplane-mode setting, taking 0 (off) when the setting is absent.
	 */
	public static boolean isAirplaneModeOn(Context currentContext) 
	{
	    return Settings.System.getInt(currentContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;      
	}

	/*****************************************/ 
}
