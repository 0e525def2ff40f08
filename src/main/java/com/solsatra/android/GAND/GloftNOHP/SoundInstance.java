/*
 * Tracks one playback of a preloaded sound through the shared SoundPool in GLMediaPlayer. The
 * source index picks the pool sound ID and its duration, and play stores the stream ID that the
 * later stop, rate and volume calls use.
 */
package com.solsatra.android.GAND.GloftNOHP;

class SoundInstance
{
	public final static int STATE_IDLE = 0;
	public final static int STATE_STARTED = 1;
	public final static int STATE_PAUSED = 2;
	
	int mState;
	int mSourceID;
	int mInstanceID;
	long mLen;	
	long mEndTime;
	long mTimeLeft;
	
	
	public SoundInstance(int ID)
	{
		mSourceID = ID;
		mState = STATE_IDLE;
	}
	
	public final boolean isReady()
	{
		return mState == STATE_IDLE;
	}
	
	public int play(float vol)
	{
		mInstanceID = GLMediaPlayer.mSoundPool.play(GLMediaPlayer.mSoundSource[mSourceID],vol, vol, 0, 0, 1.0f);
		// SoundPool returns 0 when playback could not start
		if (mInstanceID == 0) 
		{
			// A failed start is reported as -1, and the state is left unchanged.
			mInstanceID = -1;
		}
		else
		{
			mState = STATE_STARTED;
			// The expected end is the current time plus the stored duration for this source.
			mEndTime = System.currentTimeMillis() + GLMediaPlayer.mSoundDuration[mSourceID];
		}
		return mInstanceID;
	}
	
	public void update(long t)
	{
	}
	
	public void stop()
	{
		// Only a started stream is stopped in the pool, yet every call leaves the instance idle.
		if (mState == STATE_STARTED)
		{
			GLMediaPlayer.mSoundPool.stop(mInstanceID);
		}
		mState = STATE_IDLE;
	}
	
	public void resume()
	{
	}
	
	public void pause()
	{
	}

	public void setPitch(float fValue)
	{
		GLMediaPlayer.mSoundPool.setRate(mInstanceID,fValue);
	}

	public void setVolume(float fVol)
	{
	     GLMediaPlayer.mSoundPool.setVolume(mInstanceID, fVol, fVol);
	}}
