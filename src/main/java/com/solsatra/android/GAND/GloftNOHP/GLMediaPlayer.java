/*
 * Plays game sound effects and music from files in a fixed sdcard folder, and a separate set of
 * installer sounds from raw resources. init sizes every per-id array from the native counts and
 * opens a SoundPool. Each id then becomes either an effect, a SoundPool sample driven through a
 * row of SoundInstance slots, or music, with its own MediaPlayer whose lifecycle is mirrored in a
 * cMusicStatus state. Stored files carry the .glsnd extension and are renamed to .ogg only while a
 * MediaPlayer or the AsyncPlayer must read them. suspend records what was loaded and tears the
 * pool down; resume rebuilds the pool and reloads those ids.
 */
package com.solsatra.android.GAND.GloftNOHP;

import android.content.Context;
import android.content.Intent;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.SoundPool;
import android.net.Uri;

import java.io.File;

/*
  MediaPlayer Class 
  Sound and music played from java with files in sdcard.
*/

class GLMediaPlayer
{
	/* 3 tipos de sonidos favoritos */
	public static String[] mSoundFile;
	/**
	 * Kind of each id; stays SOUND_TYPE_UNKNOW until loadSound or loadMusic sets it, and suspend
	 * and resume act only on MUSIC and SFX ids.
	 */
	static int[] mSoundType;
	public static final int SOUND_TYPE_UNKNOW = -1;
	public static final int SOUND_TYPE_MUSIC = 0;
	public static final int SOUND_TYPE_SFX = 1;
	
	/**
	 * Length of every per-id array; mInstanceMAX is the row width of mSoundInstance and must be at
	 * least 1, since getSoundReady takes a value modulo it and playSound uses slot 0.
	 */
	public static int mSourceMAX;
	public static int mInstanceMAX;
	/**
	 * SoundPool sample id per sound id, -1 when not loaded in the current pool.
	 */
	static int[] mSoundSource;
	
    /* Instance */
	static SoundInstance[][] mSoundInstance;
	/**
	 * Round-robin slot counter per id, advanced by getSoundReady and zeroed by suspend.
	 */
	static int[] mSoundInstanceReady;
	
	public static MediaPlayer[] mMusic;	
	/**
	 * Length in milliseconds from MediaPlayer.getDuration; -1 means not measured yet, which makes
	 * loadSound and playSoundAsync measure it once.
	 */
	public static int[] mSoundDuration;
	/**
	 * The STATE codes below mirror MediaPlayer's lifecycle and are only compared for equality,
	 * never ordered.
	 */
	public static cMusicStatus[] mMusicState;
	public static final int STATE_END = 1;
	public static final int STATE_INITIALIZED = 4;
	public static final int STATE_PREPARING = 3;
	public static final int STATE_IDLE = 0;
	public static final int STATE_PREPARED = 5;
	public static final int STATE_STARTED = 6;
	public static final int STATE_PAUSED = 8;
	public static final int STATE_STOPPED = 7;
	public static final int STATE_PLAYBACK_COMPLETED = 9;
	public static final int STATE_ERROR = 2;   

	static boolean[] mIsSuspendMusic;
	static int[] mSuspendMusicPosition;
	static boolean[] mSuspendMusicLoop;
	/**
	 * Last volume given to playMusic for each id.
	 */
	static float[] mSuspendMusicVolume;
	
	/**
	 * Plays voice files on its own thread; one instance serves every voice, so a new voice
	 * replaces the previous one.
	 */
	static AsyncPlayer mAsyncPlayer;

	/**
	 * suspend copies each effect's sample id here; resume reloads ids whose value is above -1 and
	 * then resets every entry to -1.
	 */
	static int[] mSuspendLoadSound;
	/* Installer */
	static int installerMaxNumberOfSound;
	/**
	 * Installer sounds use their own pool and players indexed by installer id, sized by
	 * initInstallerMediaPlayer; mInstallerMusicState holds the same STATE codes as plain ints.
	 */
	public static SoundPool mInstallerSoundPool;
	static int[] mInstallerSoundSource;
	static InstallerSoundInstance[] mInstallerSoundInstance;
	public static MediaPlayer[] mInstallerMusic;
	public static int[] mInstallerMusicState;
	public static final String[] installer_sounds_name = { "installer_000.ogg", "installer_001.ogg", "installer_002.ogg" };
	/**
	 * Id of the last player created by loadMusic or loadInstallerMusic.
	 */
	static int currentIndex = 0;
	/**
	 * True exactly while mSoundPool holds a live pool; every effect call checks it. m_bInit makes
	 * init run once.
	 */
	static boolean m_bAudioSession = false;
	static boolean m_bInit = false;
	/* Installer */
	
	public static String mMovieName = null;
	
	/**
	 * SoundPool loads the .glsnd file directly; MediaPlayer and AsyncPlayer read it under the .ogg
	 * name after prepareSoundFile.
	 */
	public static final String SRC_FILE_EXTENSION = ".glsnd";
	public static final String DST_FILE_EXTENSION = ".ogg";
	
	/* Default Sound properties */
	public static final float SP_LEFT_VOLUME  = 1.0f;
	public static final float SP_RIGHT_VOLUME = 1.0f;
	public static final int   SP_PROPERTIES = 2;
	/**
	 * At most 5 pool streams play at once.
	 */
	public static final int   SP_MAX_STEAMS = 5;

	public static final int   SP_PLAY_INDEX = 1;	
	public static final int   SP_LOAD_INDEX = 0;	

	public static final float SP_SOUND_RATE = 1.0F;
	public static final int   SP_SOUND_QUALITY = 0;
	public static final int   SP_STEAM_TYPE = AudioManager.STREAM_MUSIC;
		
	/* jni Methods */
	private static native void nativeInit();
	/**
	 * The two counts supply the array sizes for init(); nativeSetStopOnMusic reports a finished
	 * track back to native code.
	 */
	private static native int nativeGetTotalSounds();
	private static native int nativeGetTotalSoundsOfSameInstance();
	private static native void nativeSetStopOnMusic(int mMusicID);
	/* jni Methods */

	static
	{
		mAsyncPlayer = new AsyncPlayer("GLMediaPlayerAsync");
	}
	
	/**
	 * Unloads samples and stops every slot before releasing the pool, then clears the session flag
	 * so initSoundPoolArray builds a new one; a second call does nothing.
	 */
	public static void destroySoundPool(){
		GLDebug.WARN("GLMediaPlayer", "destroySoundPool: "+m_bAudioSession);
		if (m_bAudioSession)//kill the soundpool if was created
		{
			if(mSoundPool != null)
			{
			//Release resources all Sounds SFX
			releaseSoundPool();
			mSoundPool.release();
			mSoundPool = null;
			}
			m_bAudioSession = false;
		}
	}
	
	/**
	 * Needs the arrays from init; unloads each loaded sample, then stops every slot of every id.
	 */
	static void releaseSoundPool()
	{
		// Release Memory of mSoundSource
		for ( int i =  0; i < mSourceMAX; i++ )
		{
			if ( mSoundSource[i] > -1 )
			{
				unloadSound( i, 0 );
			}
		}
			
		for ( int i = 0; i < mSourceMAX; i++ ) 
		{			
			for ( int j = 0; j < mInstanceMAX; j++ ) 
			{
				mSoundInstance[i][j].stop();
			}			
		}
	}
	
	/**
	 * Does nothing without an open session. Music that is playing is stopped, marked PAUSED and
	 * its player released; music that is not playing keeps its player and state. Each effect id
	 * remembers its sample id. stopAllSFX runs before destroySoundPool because it checks the
	 * session flag that destroySoundPool clears.
	 */
	static void suspend()
	{
		if (m_bAudioSession)//kill the soundpool if was created
		{
			for( int i = 0; i < mSourceMAX; i++)
			{	
				mSoundInstanceReady[i] = 0;
				
				if ( mSoundType[i] == SOUND_TYPE_MUSIC )
				{
					if ( mMusic[i] != null )
					{
						if( mMusic[i].isPlaying() )
						{
							mMusicState[i].IsLooping = mMusic[i].isLooping();
							stopMusic( i );
							// Overwrites the STOPPED set by stopMusic, which is what marks this id
							// for reloading in resume.
							mMusicState[i].mState = STATE_PAUSED;
							// The player is released and dropped; resume() makes a new one
							// through loadMusic when the state is still STATE_PAUSED.
							mMusic[i].release();
							mMusic[i] = null;
						}
					}
				}
				else if ( mSoundType[i] == SOUND_TYPE_SFX )
				{
					mSuspendLoadSound[i]= mSoundSource[i];					
				}			
			}	
			
			stopAllSFX();
            stopVoice();             // Detenemos cualquier archivo MP3
			destroySoundPool();
		}

	}
		
	/**
	 * Builds a new pool only if none is open, then reloads what suspend recorded. Nothing starts
	 * playing here; paused music is restarted later by resumeMusic or resumeAllMusic.
	 */
	static void resume()
	{
		GLDebug.WARN("GLMediaPlayer", "resuming sound engine");
		initSoundPoolArray();
		
		for ( int i = 0; i < mSourceMAX; i++ )
		{
			if ( mSoundType[i] == SOUND_TYPE_MUSIC && mMusicState[i].mState == STATE_PAUSED ) //Solo queremos reanudar la musica
			{
				loadMusic( i );
				// loadMusic leaves a fresh player PREPARED; forcing PAUSED back keeps the id
				// eligible for resumeMusic with its saved looping flag.
				mMusicState[i].mState = STATE_PAUSED;
			}
			else if( mSoundType[i] == SOUND_TYPE_SFX && mSuspendLoadSound[i] > -1 )
			{
				loadSound( i );
			}
			
			// Clearing the markers makes a repeated resume reload nothing.
			mSuspendLoadSound[i] = -1;
			mIsSuspendMusic[i] = false;
		}
	}
		
	public static void update()
	{
		
	}

	/* Sound Functions */
	static void init()
	{
		// Takes both sizes from native code.
		init(nativeGetTotalSounds(), nativeGetTotalSoundsOfSameInstance() );
	}
	
	/**
	 * Runs only on the first call; later calls are ignored even with different sizes. Every id
	 * starts UNKNOW with unknown duration and IDLE music state, and the pool is opened last.
	 */
	public static void init(int maxNumberOfSound, int maxNumberSameInstance)
	{
		if(!m_bInit){
			nativeInit();
	        mSourceMAX = maxNumberOfSound;
			mInstanceMAX = maxNumberSameInstance;
	
			/* Asignando Memoria para Musica*/
			mSoundFile = new String[mSourceMAX];
			mSoundDuration = new int[mSourceMAX];

			mSoundType       = new int[mSourceMAX];
			// Asignando Memoria para todos los Sonidos
			mSoundSource     = new int[mSourceMAX];
	
			//SFX 			
			mSoundInstance = new SoundInstance[mSourceMAX][mInstanceMAX];
			
			mSoundInstanceReady = new int[mSourceMAX];
			for (int i=0; i< mSourceMAX; i++) {
				mSoundType[i] = SOUND_TYPE_UNKNOW;
				for (int j=0; j<mInstanceMAX; j++) {
					mSoundInstance[i][j] = new SoundInstance(i);
				}
				mSoundInstanceReady[i] = 0;	
				mSoundDuration[i]= -1;
			}
					
			//Music 
			mMusic = new MediaPlayer[mSourceMAX];
		
			mMusicState = new cMusicStatus[mSourceMAX];
			for(int i=0; i < mSourceMAX; i++)
			{
				mMusicState[i] = new cMusicStatus();
				mMusicState[i].mState = STATE_IDLE;
				mMusicState[i].IsLooping = false;
			}
		
			mIsSuspendMusic = new boolean[mSourceMAX];
			mSuspendMusicPosition = new int[mSourceMAX];
			mSuspendMusicLoop = new boolean[mSourceMAX];
			mSuspendMusicVolume = new float[mSourceMAX];
		
			mSuspendLoadSound = new int[mSourceMAX];
			
			//Apenas cargado el vector de sonidos, hay que preparar el SoundPool
			initSoundPoolArray(); //Initialize the SoundPool, it could be previously used on onPause from the engine for suspend
			
			m_bInit = true;
		}
	}
	
	/**
	 * Created by initSoundPoolArray and set to null by destroySoundPool.
	 */
	public static SoundPool mSoundPool;
	
	/**
	 * Sample ids belong to one pool, so every id is reset to -1 whenever a new pool is made.
	 */
	static void initSoundPoolArray(){
		if(!m_bAudioSession){
			GLDebug.WARN("GLMediaPlayer", "initSoundPoolArray: "+m_bAudioSession);
			mSoundPool = new SoundPool(SP_MAX_STEAMS, SP_STEAM_TYPE, SP_SOUND_QUALITY);
			for (int i=0; i< mSourceMAX; i++) {
				mSoundSource[i] = -1;
			}
			m_bAudioSession = true;
		}
	}

	/**
	 * Returns 0 when a sample is loaded in the open pool and -1 otherwise; instanceID is not used.
	 */
	private static int isSoundLoaded( int id, int instanceID )
	{
		if( m_bAudioSession && mSoundSource[id] >= 0 )
			return 0;
		return -1;
	}
	
	/**
	 * Returns 0 only with a player in PREPARING, PREPARED, STARTED, PAUSED or PLAYBACK_COMPLETED,
	 * else -1.
	 */
	private static int isMusicLoaded( int id )
	{
		return ( mMusic[id] != null &&
					 mMusicState[id].mState != STATE_IDLE      &&
					 mMusicState[id].mState != STATE_END       &&
					 mMusicState[id].mState != STATE_INITIALIZED &&
					 mMusicState[id].mState != STATE_STOPPED   &&
					 mMusicState[id].mState != STATE_ERROR ) ? 0 : -1;	
	}

	//Se registra nombre del sound, para no tener que recibir uno de los metodos
	private static void registerSoundFile(int id, String szSoundName)
	{
		// The first name registered for an id wins. The stored path has no extension; the .glsnd
		// or .ogg suffix is added at each use.
		if(mSoundFile[id]== null)
			mSoundFile[id] = "/sdcard/solsatra/games/nova/sounds/"+szSoundName;
	}
	
	/* Renaming is perfomance expensive, but mandatory if using sdcard paths example file.ogg.rawsomething */
	private static void prepareSoundFile(int id)
	{
		GLDebug.WARN("GLMediaPlayer", "Renaming file perfomance warning");
		String szSoundFile = mSoundFile[id] + SRC_FILE_EXTENSION;
		String szSoundNewName = mSoundFile[id] + DST_FILE_EXTENSION;

		//Create file handle
		File file = new File(szSoundFile);
		File file2 = new File(szSoundNewName);
		file.renameTo(file2);
	}
	
	/**
	 * Renames path.ogg back to path.glsnd, undoing prepareSoundFile.
	 */
	private static void restoreSoundFile(int id)
	{
		String szSoundFile = mSoundFile[id]+DST_FILE_EXTENSION;
		String szSoundNewName = mSoundFile[id]+SRC_FILE_EXTENSION;
		//Create file handle
		File file = new File(szSoundFile);
		File file2 = new File(szSoundNewName);
		file.renameTo(file2);
		GLDebug.WARN("GLMediaPlayer", "END Renaming file perfomance warning");
	}
	// FIN Fuciones para manejo de los sonidos
	
	public static void initInstallerMediaPlayer(int _maxNumberOfSound)
	{
		// Each installer id gets a single InstallerSoundInstance rather than a row of slots, and
		// every source starts at -1 (not loaded).
		installerMaxNumberOfSound  = _maxNumberOfSound;
		
		mInstallerMusic = new MediaPlayer[installerMaxNumberOfSound];
		mInstallerMusicState = new int [installerMaxNumberOfSound];
	
		mInstallerSoundSource = new int[installerMaxNumberOfSound];

		mInstallerSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		
		//Initiate sources
		for (int i=0; i < installerMaxNumberOfSound; i++) 
			mInstallerSoundSource[i] = -1;
		
		// SFX
		mInstallerSoundInstance = new InstallerSoundInstance[installerMaxNumberOfSound];
		for (int i=0; i < installerMaxNumberOfSound; i++) 
			mInstallerSoundInstance[i] = new InstallerSoundInstance(i);
		
	}
	
	// Funciones para manejo de los sonidos
	public static void loadInstallerMusic(int id,Context context)
	{
		try
		{
			if(mInstallerMusic[id] == null)
			{
				// Raw resources are assumed to follow raw_000 in id order.
				mInstallerMusic[id] = MediaPlayer.create(context, R.raw.raw_000+id);
				if(mInstallerMusic[id] != null)
				{
					currentIndex = id;
					//INSTALLER Listener
					mInstallerMusic[id].setOnCompletionListener(new OnCompletionListener(){
						@Override
						public void onCompletion(MediaPlayer mp)
						{
							// The id this listener was attached to.
							mInstallerMusicState[id] = STATE_PLAYBACK_COMPLETED;
						}
					});  //INSTALLER
					mInstallerMusicState[id] = STATE_PREPARED;
				}
				
			}
			else if(mInstallerMusicState[id] == STATE_STOPPED)
			{
				mInstallerMusic[id].prepare();
				mInstallerMusicState[id] = STATE_PREPARED;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Loads each id only once, with priority 1.
	 */
	public static void loadInstallerSound(int id, Context context)
	{
		try
		{
			if(mInstallerSoundSource[id] < 0)
				mInstallerSoundSource[id] = mInstallerSoundPool.load( context, (R.raw.raw_000+id), 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The first call for an id only loads it and plays nothing; later calls stop and replay its
	 * single instance. instance and context beyond loading are not used.
	 */
	public static void playInstallerSound(int id, int instance, float fVolume, Context context)
	{
		try {
			if ( mInstallerSoundSource[id] < 0 )
			{
				loadInstallerSound(id, context);
			}else {
				mInstallerSoundInstance[id].stop();
				mInstallerSoundInstance[id].play(fVolume);				
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads when there is no player or it was stopped, then starts only from a playable state; if
	 * create returned null the state stays IDLE and nothing starts.
	 */
	public static void playInstallerMusic(int id, float volume, int loop, Context context)
	{
	 	try{
			if ( mInstallerMusic[id] == null || mInstallerMusicState[id] == STATE_STOPPED )
				loadInstallerMusic(id, context);

			if( mInstallerMusicState[id] == STATE_PREPARED || mInstallerMusicState[id] == STATE_STARTED || mInstallerMusicState[id] == STATE_PAUSED || mInstallerMusicState[id] == STATE_PLAYBACK_COMPLETED )
			{
				mInstallerMusic[id].setVolume(volume, volume);
				mInstallerMusic[id].setLooping(loop > 0);
				mInstallerMusic[id].start();
				mInstallerMusicState[id] = STATE_STARTED;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public static void stopAllInstallerSounds()
	{
		stopAllInstallerSFX();
		stopAllInstallerMusic();
	}
	
	/**
	 * Needs initInstallerMediaPlayer to have run, since it walks mInstallerSoundInstance.
	 */
	private static void stopAllInstallerSFX()
	{
		for (int i=0; i< installerMaxNumberOfSound; i++) 
			mInstallerSoundInstance[i].stop();
	}

	/**
	 * Moves playable installer players to STOPPED, so the next playInstallerMusic prepares them
	 * again.
	 */
	private static void stopAllInstallerMusic()
	{
		if( mInstallerMusic != null )
		{
			for( int i=0; i < installerMaxNumberOfSound; i++) 
			{
				if(mInstallerMusicState[i] != STATE_IDLE &&
						mInstallerMusicState[i] != STATE_STOPPED &&
						mInstallerMusic[i] != null)
						{
						if( mInstallerMusicState[i] == STATE_PREPARED || mInstallerMusicState[i] == STATE_STARTED || mInstallerMusicState[i] == STATE_PAUSED || mInstallerMusicState[i] == STATE_PLAYBACK_COMPLETED )
						{
							mInstallerMusic[i].stop();
							mInstallerMusicState[i] = STATE_STOPPED;
						}
				}			
			}
		}
	}
	//INSTALLER
	// Funciones para manejo de los sonidos
	public static void loadSound(int id)
	{
		try
		{
		if(m_bAudioSession && mSoundSource[id] < 0)
		{
			if(mSoundDuration[id] == -1 ) {
				GLDebug.WARN("GLMediaPlayer", "loadSound perfomance warning");
					//Prepare for get Duration, this file has other extension.
				prepareSoundFile(id);
				MediaPlayer mSoundSFXInfo = new MediaPlayer();
				try
				{
					mSoundSFXInfo.setDataSource( mSoundFile[id] + DST_FILE_EXTENSION );
					mSoundSFXInfo.prepare();
					mSoundDuration[id] = mSoundSFXInfo.getDuration();
				}
				finally
				{
					// also when prepare throws, so a later load finds the file under its name
					mSoundSFXInfo.release();
					restoreSoundFile(id);
				}
				GLDebug.WARN("GLMediaPlayer", "end loadSound perfomance warning");
			}

			// The pool reads the .glsnd file under its stored name, after restoreSoundFile has
			// renamed it back.
			mSoundSource[id] = mSoundPool.load(mSoundFile[id]+SRC_FILE_EXTENSION,1);
			mSoundType[id]   = SOUND_TYPE_SFX;
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A new player goes IDLE, then INITIALIZED, then PREPARED with prepare running synchronously,
	 * and the file is renamed back afterwards. A STOPPED player is only prepared again. Any other
	 * state leaves the player as it is.
	 */
	public static void loadMusic(int id)
	{
		try
		{
            if( mMusic[id] == null ) 
            { 				
				mMusic[id] = new MediaPlayer();
                mMusicState[id].mState = STATE_IDLE;
				GLDebug.DBG("GLMediaPlayer", "LoadMusic "+"index: "+id+" - file: "+mSoundFile[id]); 	
				prepareSoundFile(id);
				mMusic[id].setDataSource(mSoundFile[id] + DST_FILE_EXTENSION);//File is renamed
				mMusicState[id].mState = STATE_INITIALIZED;
				mMusic[id].prepare();
                if ( mMusic[id] != null )
                {
					currentIndex = id;
                    //Callback on End Listener
	                    mMusic[id].setOnCompletionListener(new OnCompletionListener()
						{
	                        @Override
	                        public void onCompletion( MediaPlayer mp )
	                        {
								// The id this listener was attached to, not the last music loaded.
								nativeSetStopOnMusic(id);
	                            mMusicState[id].mState = STATE_PLAYBACK_COMPLETED;
	                        }
	                    });
						mMusicState[id].mState = STATE_PREPARED;
                }
				restoreSoundFile(id);
				mSoundType[id]= SOUND_TYPE_MUSIC;
			}
            else if( mMusicState[id].mState == STATE_STOPPED )
			{
				mMusic[id].prepare();
                mMusicState[id].mState = STATE_PREPARED;
				mSoundType[id]= SOUND_TYPE_MUSIC;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			// A failed prepare leaves no usable player: the file gets its name back and the player
			// is released, so the next play loads it again.
			restoreSoundFile(id);
			unloadMusic(id);
		}
	}
	
	/**
	 * Advances the id's slot modulo mInstanceMAX; with mInstanceMAX 3, successive calls return 1,
	 * 2, 0, 1. playSound in this class uses slot 0 regardless.
	 */
	public static int getSoundReady( int id )
	{
		mSoundInstanceReady[id] = ( ++mSoundInstanceReady[id] ) % mInstanceMAX;

		return mSoundInstanceReady[id];
	}

	// The voice whose file keeps the destination extension until it is stopped or replaced.
	static int mVoiceID = -1;

	/*
	 * Plays the sound file through the AsyncPlayer and reads its duration if not known yet.
	 */
	public static void playSoundAsync(int id, float volume  )
	{
		// The AsyncPlayer opens the file on its own thread, so the file stays renamed until
		// stopVoice or the next voice renames it back.
		if(mVoiceID >= 0)
			restoreSoundFile(mVoiceID);
		// Restoring the previous voice first keeps at most one file renamed; replaying the same id
		// restores and then renames it again.
		mVoiceID = id;
		prepareSoundFile(id);
		
		Uri soundResource = Uri.fromFile(new File(mSoundFile[id]+DST_FILE_EXTENSION));
		// Needs NovaRenderer.mContext to be set.
		mAsyncPlayer.play(NovaRenderer.mContext, soundResource, false, AudioManager.STREAM_MUSIC);

		if(mSoundDuration[id] == -1){

		// Unlike loadSound, the file is not renamed back here, because the AsyncPlayer may still
		// be opening it.
		MediaPlayer mSoundSFXInfo = new MediaPlayer();
		try
		{
			mSoundSFXInfo.setDataSource( mSoundFile[id] + DST_FILE_EXTENSION );
			mSoundSFXInfo.prepare();
			mSoundDuration[id] = mSoundSFXInfo.getDuration();
		} catch( Exception e) {
			e.printStackTrace();
		}
		mSoundSFXInfo.release();
		}
	}

	/**
	 * Loads the effect on demand when it is missing from the pool. For every call, slot 0 is
	 * stopped, played and given the pitch; the other slots are touched only by the pause, resume,
	 * stop and volume loops.
	 */
	public static void playSound( int id, float fVolume, float fPitch )
	{
		if (m_bAudioSession) {
			if(mSoundSource[id] < 0 )
			{
				loadSound(id);
			}
			int instanceID = 0;
			try {
				mSoundInstance[id][instanceID].stop();
				mSoundInstance[id][instanceID].play(fVolume);
				mSoundInstance[id][instanceID].setPitch(fPitch);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Reloads when there is no player or it was stopped, then starts only from a state where start
	 * is valid. The looping flag and volume are recorded for resumeMusic and suspend.
	 */
	public static void playMusic(int id, float volume, int loop)
	{
		try
		{
			if( mMusic[id] == null || mMusicState[id].mState == STATE_STOPPED )
				loadMusic(id);

			if( mMusicState[id].mState == STATE_PREPARED || mMusicState[id].mState == STATE_STARTED || mMusicState[id].mState == STATE_PAUSED || mMusicState[id].mState == STATE_PLAYBACK_COMPLETED )
			{
				mMusic[id].setVolume(volume, volume);
				mMusic[id].setLooping(loop > 0);
				mMusic[id].start();
				mMusicState[id].mState = STATE_STARTED;
				mMusicState[id].IsLooping = loop > 0;
				mSuspendMusicVolume[id] = volume;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
		
	/**
	 * Pauses every slot of the id, and only while the pool exists.
	 */
	private static void pauseSound(int id)
	{
		if ( m_bAudioSession ) { //protect pause after the audioSession was killed
			try {
				for (int i = mInstanceMAX-1; i >= 0; i--) {
					mSoundInstance[id][i].pause();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Acts only from STARTED or PAUSED; saves the looping flag so resumeMusic can restore it.
	 */
	public static void pauseMusic(int id)
	{
		try
		{
			if( mMusic[id] != null)
				if(mMusicState[id].mState == STATE_STARTED || mMusicState[id].mState == STATE_PAUSED)
				{
					mMusic[id].pause();
					mMusicState[id].mState = STATE_PAUSED;	
					mMusicState[id].IsLooping = mMusic[id].isLooping();
				}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static void resumeSound(int id)
	{
		if ( m_bAudioSession ) { //protect resume after the audioSession was killed
			try {
				for (int i = mInstanceMAX-1; i >= 0; i--) {
					mSoundInstance[id][i].resume();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Restarts only paused music, with the looping flag saved at pause or suspend time and the
	 * given volume.
	 */
	private static void resumeMusic( int id, float volume )
	{
		try
		{
			if( mMusicState[id].mState == STATE_PAUSED )
				playMusic( id, volume, mMusicState[id].IsLooping ? 1 : 0 );
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Calls playMusic again for ids that are PAUSED and also for ids still STARTED, all at one
	 * volume.
	 */
	private static void resumeAllMusic(float volume)
	{
		try
		{
			for( int i = mSourceMAX-1; i >= 0; i--)
			{
				if ( mMusicState[i].mState == STATE_PAUSED || mMusicState[i].mState == STATE_STARTED )
				{
					playMusic( i, volume, mMusicState[i].IsLooping ? 1 : 0 );
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Stops every slot of the id, and only while the pool exists.
	 */
	private static void stopSound(int id)
	{
		if (m_bAudioSession) { //protect stop after the audioSession was killed
			try {
				for (int i = mInstanceMAX-1; i >= 0; i--) {
					mSoundInstance[id][i].stop();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Stops only from states where MediaPlayer allows it; a STOPPED player is prepared again by
	 * loadMusic on the next playMusic.
	 */
	private static void stopMusic(int id)
	{
		try
		{
			if(mMusic[id] != null)
			{
				if(mMusicState[id].mState == STATE_PREPARED || mMusicState[id].mState == STATE_STARTED ||
					 mMusicState[id].mState == STATE_PAUSED || mMusicState[id].mState == STATE_PLAYBACK_COMPLETED)
				{
					mMusic[id].stop();
					mMusicState[id].mState = STATE_STOPPED;
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	// Fuciones para manejo de los sonidos
	private static void unloadSound(int id, int instance)
	{
		if(m_bAudioSession && mSoundSource[id] >= 0)
		{
			try
			{
				mSoundPool.unload( mSoundSource[id] );
				mSoundSource[id] = -1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Releases the player and marks the id END; playMusic then builds a new player because the
	 * slot is null.
	 */
	private static void unloadMusic(int id)
	{
		try
		{
	        if(mMusic[id] != null)
	        {	          	
	          mMusic[id].release();
	          mMusic[id] = null;
	        }
	        
	        mMusicState[id].mState = STATE_END;
	        
		}
		catch(Exception ex)
	    {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Sets the same volume on every slot of every id.
	 */
	private static void setVolume( float fVolume )
	{ 
		GLDebug.WARN("GLMediaPlayer", "Setting volume to sound fx, is really required?");
		
	    // Only runs inside an audio session, when the pool exists.
	    if(m_bAudioSession)
	    {
	    	try
	    	{
	    		for(int i = mSourceMAX-1; i >= 0; --i)
	    		{
	    			for (int j = mInstanceMAX-1; j >= 0; --j) {
	    				mSoundInstance[i][j].setVolume(fVolume);
					}	        		
	    		}
	    	}
	    	catch(Exception ex)
	    	{
	    		ex.printStackTrace();
	    	}
	    }
	}
	
	/**
	 * Sets the volume only on players that exist; mSuspendMusicVolume is not updated.
	 */
	private static void setVolumeMusic(float fVolume)
	{
		GLDebug.WARN("GLMediaPlayer", "Setting volume to music, is really required?");
		
		try
		{
			for( int i = mSourceMAX-1; i >= 0; --i )
			{
				if( mMusic[i] != null)
					mMusic[i].setVolume(fVolume, fVolume);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Acts only on the id's music player, seeking it to the start when it is in a seekable state.
	 */
	private static void resetSound(int id)
	{
		if(mMusic[id] != null)
			try
			{
				if( mMusicState[id].mState == STATE_PREPARED || mMusicState[id].mState == STATE_STARTED ||
						 mMusicState[id].mState == STATE_PAUSED || mMusicState[id].mState == STATE_PLAYBACK_COMPLETED )
				{
					mMusic[id].seekTo(0);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
	}

	/**
	 * Sets the pitch of one slot of one effect.
	 */
	private static void setPitch(int id, int instance, float fPitch)
	{   
        try
	    {
			if (m_bAudioSession) {
	        	mSoundInstance[id][instance].setPitch(fPitch);  
			}
	    }
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	}
	
	public static void stopAllSounds()
	{
		stopAllSFX();
		stopAllMusic();
	}

	private static void stopAllSFX()
	{
		if (m_bAudioSession) {
			for (int i=0; i< mSourceMAX; i++) {
				for (int j = mInstanceMAX-1; j >= 0; j--) {
					mSoundInstance[i][j].stop();	
				} 
			}
		}
	}

	/**
	 * Skips IDLE and STOPPED ids; stopMusic filters the remaining states itself.
	 */
	private static void stopAllMusic()
	{
		if( mMusic != null )
		{
			for( int i=0; i < mSourceMAX; i++) 
			{
				if(mMusicState[i].mState != STATE_IDLE &&
						mMusicState[i].mState != STATE_STOPPED)
							stopMusic(i);				
			}
		}
	}
	
	/**
	 * Builds the path under the fixed folder and asks the system to view it as video through
	 * NovaRenderer.mContext. The flags keep the viewer out of the recent-apps list.
	 */
	private static void loadMovie(String _movieName)
	{	
		try 
		{
			mMovieName = "/sdcard/solsatra/games/nova/" + _movieName;
			final Intent tostart = new Intent (Intent.ACTION_VIEW);
    		tostart.setDataAndType(Uri.parse( mMovieName ), "video/*");
    		tostart.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    		NovaRenderer.mContext.startActivity(tostart);
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * False when there is no player or its state is ERROR; otherwise asks the player itself.
	 */
	private static boolean isMediaPlaying(int id)
	{
		if (mMusic[id] == null || mMusicState[id].mState==STATE_ERROR)
	    	{
	            return false;
	        }
		return mMusic[id].isPlaying();
	}
	
	/**
	 * Milliseconds, or -1 if this id has not been measured yet.
	 */
	private static int getVoiceDuration(int voicePlayerId)
	{
		return mSoundDuration[voicePlayerId];
	}
	
	private static boolean isSoundPlaying(int id)
	{
		// Checks only slot 0, the one playSound uses.
		if (isSoundLoaded( id, 0 ) >= 0)
		{
			// A started instance is playing until it passes its end time
			if(mSoundInstance[id][0].mState == SoundInstance.STATE_STARTED && System.currentTimeMillis() <= mSoundInstance[id][0].mEndTime)
			{
				return true;
			}		
		}
		return false;
	}
	
	/**
	 * Renames the voice file back and clears mVoiceID, so the next voice does not try to restore
	 * it a second time.
	 */
	private static void stopVoice()
	{
		mAsyncPlayer.stop();
		if(mVoiceID >= 0)
			restoreSoundFile(mVoiceID);
		mVoiceID = -1;
	}

/* Sound Functions */	
	
}
