/*
 * Holds a music state value and a looping flag, with no behaviour.
 */
package com.solsatra.android.GAND.GloftNOHP;

class cMusicStatus
{
	int mState;
	boolean IsLooping;
}
