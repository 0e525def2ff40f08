/*
 * Wraps one sound loaded into GLMediaPlayer's installer SoundPool and tracks whether it is
 * playing, so that stop only acts on a stream that was actually started.
 */
package com.solsatra.android.GAND.GloftNOHP;

class InstallerSoundInstance
{
	public final static int STATE_IDLE = 0x0000;
	public final static int STATE_STARTED =  0x0001;
	public final static int STATE_PAUSED = 0x0002;  
	
	int mSourceID; // index into GLMediaPlayer.mInstallerSoundSource
	int mState;
	
	int mInstanceID;
	
	public InstallerSoundInstance(int ID)
	{
		mSourceID = ID;	
		mState = STATE_IDLE;
	}
    public int play(float vol)
    {
		// Plays at equal left and right volume, priority 0, no looping, normal rate. SoundPool
		// returns 0 on failure, which is turned into -1 with the state left unchanged.
		mInstanceID = GLMediaPlayer.mInstallerSoundPool.play(GLMediaPlayer.mInstallerSoundSource[mSourceID], vol, vol, 0, 0, 1);
		if (mInstanceID == 0)
			mInstanceID =-1;
		else
			mState = STATE_STARTED;
		
		return mInstanceID;
    }
    public void stop() 
    {
    	if(mState ==STATE_STARTED)
    		GLMediaPlayer.mInstallerSoundPool.stop(mInstanceID);
    	
    	mState = STATE_IDLE;
    	
    }
}
