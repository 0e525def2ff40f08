/*
 * Draws the installer's full-screen dialogs, status text and download bar, and turns touches into
 * button actions, with the layout chosen from the owning GameInstaller's mState. The sprites must
 * be loaded first, through loadSolsatraLogo and the steps of loadMenu, before onDraw or updateMenu
 * reach a state that uses them. updateMenu hit-tests the same button rectangles that
 * drawBackGround paints, and records which button is under the finger in the public highlight
 * flags. The next draw reads those flags to choose frame 6 instead of frame 5. Screen size reaches
 * every layout formula through the static fields set in onSizeChanged, and repaint asks for a
 * redraw by posting to the handler.
 */
package com.solsatra.android.GAND.GloftNOHP;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.util.Vector;

public class InstallerView extends View
{
	
	/**
	 * Written by updateMenu and read by drawBackGround: a set flag paints the matching button with
	 * frame 6, a clear one with frame 5. Which flag a button uses depends on the state, for
	 * example the single middle button in STATE_WATTING_FOR_WIFI and STATE_ERROR_WIFI_SECURITY
	 * uses the No flag.
	 */
	public boolean isYesButtonHighlighted = false;
	public boolean isNoButtonHighlighted = false;
	public boolean isCancelButtonHighlighted = false;
	
	/**
	 * Widest fill in pixels that drawLoadingBar has shown so far; it starts at 0 in the
	 * constructor and is only ever raised.
	 */
	int m_PrevFillLevel;
	
	private Paint mPaint;
	
	private ASprite m_solsatra_logo;
	private ASprite m_interface_menu;
	private ASprite m_font_menu;
	
	
	/**
	 * Static, so shared by every instance; set only in onSizeChanged, and every layout formula
	 * here works from 0 until the first size change arrives.
	 */
	public static int mWidth;
	public static int mHeight;
	
	int mMaxStep;
	int mStep;
	/**
	 * Filled by GetFrameRect in drawLoadingBar, where index 2 is read as the fill frame's width
	 * and index 3 as its height.
	 */
	int[] rect = new int[4];
	/**
	 * The no-argument Handler binds to the looper of the thread that builds this view, so
	 * invalidate runs there whenever repaint posts a message.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg){
			invalidate();
		}
	};
	Vector<String> mLog = new Vector<String>();
	String mTask = "";
	
	public GameInstaller mContext;
	
	/**
	 * One Paint, anti-aliased, is shared by every sprite and text draw in this view;
	 * m_PrevFillLevel starts at 0 so the first bar draw can only grow from empty.
	 */
	public InstallerView(GameInstaller context)
	{
		super(context);
		mContext = context;
		setFocusable(true);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		
		mPaint.setTextSize(5);
		
		mPaint.setTypeface(Typeface.SERIF);
		
		m_PrevFillLevel=0;
	}
	
	
	
	/**
	 * Kept apart from loadMenu, which is why onDraw checks m_solsatra_logo for null before
	 * painting it.
	 */
	public void loadSolsatraLogo()
	{
		 m_solsatra_logo = new ASprite(this);
		 m_solsatra_logo.Load(R.raw.solsatra_logo);
	}
	
	/**
	 * Works one step per call: step 0 loads the background and button sprite, 1 the font, and 2
	 * sets up the player with two sounds and music track 0. Only step 100 returns true; every
	 * other value, listed or not, returns false.
	 */
	public boolean loadMenu(int step)
	{
		switch (step) {
		case 0:
			 m_interface_menu = new ASprite(this);
			 m_interface_menu.Load(R.raw.interface_menu);
			break;
		case 1:
			m_font_menu = new ASprite(this) ;
			m_font_menu.Load(R.raw.font_menu);
			break;
		case 2:				
			GLMediaPlayer.initInstallerMediaPlayer(3);
			GLMediaPlayer.loadInstallerSound(1, mContext);
			GLMediaPlayer.loadInstallerSound(2, mContext);
			
			GLMediaPlayer.loadInstallerMusic(0,mContext);	
			break;
		case 100:
			return true;
		}
		
		return false;
	}	
	
	////////////////////////////////////////////////
	public int updateMenu()
	{
		// Every hit box here takes its size from frame 5, the frame drawn for a button that is not
		// highlighted.
		int button_width = m_interface_menu.GetFrameWidth(5);
		int button_height = m_interface_menu.GetFrameHeight(5);
		
		// Each branch tests the same x and y that drawBackGround uses for that state, and y is
		// always mHeight/2 + 120. An action is returned only on a release over a button, after a
		// click sound and cleanTouch; a touch that is merely over a button sets its highlight and
		// ends at NO_ACTION.
		if(mContext.mState == GameInstaller.STATE_PIRACY_ERROR)
		{
			// With mWidth 800 and a frame 5 width of W, this x is 800/3*2 - W - 15 = 532 - W - 15
			// = 517 - W; the division truncates before the multiply.
			if(mContext.isTouchOver( mWidth/3 * 2 -m_interface_menu.GetFrameWidth(5) - 15 , (mHeight>>1) + 120, button_width, button_height))
			{
				isYesButtonHighlighted = true;
				if (mContext.isTouchReleased()) {
					GLMediaPlayer.playInstallerSound(2, 0, 1.0f,mContext);
					mContext.cleanTouch();
					return GameInstaller.ACTION_YES ;
				}
			}
			else
			{
				isYesButtonHighlighted = false;
				isNoButtonHighlighted = false;
			}
		}
		else if(mContext.mState == GameInstaller.STATE_WATTING_FOR_WIFI)
		{
			// Both STATE_WATTING_FOR_WIFI and STATE_ERROR_WIFI_SECURITY use the middle-button
			// rectangle that drawBackGround paints for them, so the hit box and the drawn button
			// stay in step. Any change to one of the x formulas has to be made in both methods.
			if(mContext.isTouchOver( mWidth/3 * 2 -m_interface_menu.GetFrameWidth(5) - 15 , (mHeight>>1) + 120, button_width, button_height))
			{
				isNoButtonHighlighted = true;
				if (mContext.isTouchReleased()) {
					GLMediaPlayer.playInstallerSound(1, 0, 1.0f,mContext);
					mContext.cleanTouch();
					return GameInstaller.ACTION_CANCEL ;
				}
			}
			else
			{
				isYesButtonHighlighted = false;
				isNoButtonHighlighted = false;
				isCancelButtonHighlighted = false;
			}
			
		}
		else if(mContext.mState == GameInstaller.STATE_NO_WIFI)
		{
			// STATE_NO_WIFI has three buttons: the left one maps to ACTION_YES, the middle to
			// ACTION_NO and the right to ACTION_CANCEL. They are tested in that order, so only the
			// first one that matches gets highlighted, and the others are cleared for a finger that
			// slides.
			if (mContext.isTouchOver(  (mWidth/3) - m_interface_menu.GetFrameWidth(5) + 20, (mHeight>>1) + 120, button_width, button_height)) {
				isYesButtonHighlighted = true;
				isNoButtonHighlighted = isCancelButtonHighlighted = false;
				if (mContext.isTouchReleased()) {
					GLMediaPlayer.playInstallerSound(2, 0, 1.0f,mContext);
					mContext.cleanTouch();
					return GameInstaller.ACTION_YES ;
				}
				
			}
			else
				if(mContext.isTouchOver( mWidth/3 * 2 -m_interface_menu.GetFrameWidth(5) - 15 , (mHeight>>1) + 120, button_width, button_height))
				{
					
					isNoButtonHighlighted = true;
					isYesButtonHighlighted = isCancelButtonHighlighted = false;
					if (mContext.isTouchReleased()) {
						GLMediaPlayer.playInstallerSound(1, 0, 1.0f,mContext);
						
						mContext.cleanTouch();
						return GameInstaller.ACTION_NO ;
					}
				}
				else
					if(mContext.isTouchOver((mWidth/3) * 3 -m_interface_menu.GetFrameWidth(5) - 50, (mHeight>>1) + 120, button_width, button_height))
					{
					isCancelButtonHighlighted = true;
					isYesButtonHighlighted = isNoButtonHighlighted = false;
					if (mContext.isTouchReleased()) {
						GLMediaPlayer.playInstallerSound(1, 0, 1.0f,mContext);
						mContext.cleanTouch();
						return GameInstaller.ACTION_CANCEL ;
					}
				}
				else
				{
					isYesButtonHighlighted = false;
					isNoButtonHighlighted = false;
					isCancelButtonHighlighted = false;					
			    }
			
					
		}
		else if(mContext.mState == GameInstaller.STATE_ERROR_WIFI_SECURITY)
		{
			if(mContext.isTouchOver( mWidth/3 * 2 -m_interface_menu.GetFrameWidth(5) - 15 , (mHeight>>1) + 120, button_width, button_height))
			{
				isNoButtonHighlighted = true;
				if (mContext.isTouchReleased()) {
					GLMediaPlayer.playSound(1, 0.0f, 1.0f);
					mContext.cleanTouch();
					return GameInstaller.ACTION_NO ;
				}
			}
			else
			{
				isNoButtonHighlighted = false;
			}
		}
		
		else
		{
				// Two-button layout for all remaining states: at mWidth 800 the left box starts at
				// 200 - 64 = 136 and the right at 400 + 34 = 434.
				if(mContext.isTouchOver( ((mWidth>>1)>>1) - 64 , (mHeight>>1) + 120, button_width, button_height))
				{
					isYesButtonHighlighted = true;
					isNoButtonHighlighted = false;
					if (mContext.isTouchReleased()) {
						GLMediaPlayer.playInstallerSound(2, 0, 1.0f,mContext);
						mContext.cleanTouch();
						return GameInstaller.ACTION_YES ;
					}
				}
				else
				if(mContext.isTouchOver( (mWidth>>1) + 34 , (mHeight>>1) + 120, button_width, button_height))
				{
					isNoButtonHighlighted = true;
					isYesButtonHighlighted = false;
					if (mContext.isTouchReleased()) {
						GLMediaPlayer.playInstallerSound(1, 0, 1.0f,mContext);
						mContext.cleanTouch();
						return GameInstaller.ACTION_NO ;
					}
				}
				else
				{
					isYesButtonHighlighted = false;
					isNoButtonHighlighted = false;
					isCancelButtonHighlighted = false;
				}
		}
		
		
	return GameInstaller.NO_ACTION;
	}
	
	//////////////////////////////////////////////
	protected void onDraw(Canvas canvas)
	{		  
		 //draw the background
		switch(mContext.mState) {
			case GameInstaller.STATE_NO_WIFI:
			case GameInstaller.STATE_DOWNLOAD_FILES_QUESTION:
			case GameInstaller.STATE_ERROR:
			case GameInstaller.STATE_EXIT_QUESTION:
			case GameInstaller.STATE_SOLVE_ERROR:
			case GameInstaller.STATE_NO_DATA_CONNECTION_FOUND:
			case GameInstaller.STATE_CONFIRM_3G:
			case GameInstaller.STATE_CONFIRM_WATTING_FOR_WIFI:
			case GameInstaller.STATE_WATTING_FOR_WIFI:
			case GameInstaller.STATE_ERROR_WIFI_SECURITY:
			case GameInstaller.STATE_AIRPLANE_MODE_ENABLE:
			 {
				// The last flag is true here, so these states get buttons; the search and find
				// states below pass false and show only the box and text.
				drawBackGround(canvas,false, true, true);
				
                //draw the text at the center of the box
				m_font_menu.WrapText(mContext.mTitleString, mContext.mTitleString.length(), (getWidth()/2)+120);
				m_font_menu.DrawWrap(canvas, mContext.mTitleString, mWidth>>1, (mHeight>>2)-55, 0, -1, 1, 0, mPaint);
				m_font_menu.SetSubString(-1, -1);
				break;
			 }
			case GameInstaller.STATE_SEARCH_WIFI:
			case GameInstaller.STATE_FIND_WIFI:
			{
				drawBackGround(canvas,false, true, false);
				//draw the text at the center of the box
				m_font_menu.WrapText(mContext.mTitleString, mContext.mTitleString.length(), (getWidth()/2)+120);
				m_font_menu.DrawWrap(canvas, mContext.mTitleString, mWidth>>1, (mHeight>>2)-55, 0, -1, 1, 0, mPaint);
				m_font_menu.SetSubString(-1, -1);
				break;
			}
			case GameInstaller.STATE_SOLSATRA_LOGO:
				canvas.drawColor(Color.BLACK);
				// Frame 0 is painted at the screen centre coordinates on a black fill.
				if(m_solsatra_logo != null)
					m_solsatra_logo.PaintFrame(canvas, 0, mWidth>>1, mHeight>>1, 0, 0, 0, mPaint);
				break;
			case GameInstaller.STATE_LANGUAGE_SELECTION:
			case GameInstaller.STATE_CHECK_EXTERNAL_STORAGE:
				canvas.drawColor(Color.BLACK);
				break;
			case GameInstaller.STATE_DOWNLOAD_FILES:
			{
					//Draw the background

					drawBackGround(canvas,false, true, false);
					//draw the text at the center of the box
					m_font_menu.WrapText(mContext.mTitleString, mContext.mTitleString.length(), (getWidth()/2)+120);
					
					
					m_font_menu.DrawWrap(canvas, mContext.mTitleString, mWidth>>1, (mHeight>>2)-55, 0, -1, 1, 0, mPaint);
					m_font_menu.SetSubString(-1, -1);
					
					// A strID of 0 is still passed to GLResLoader.getString when the substate
					// matches none of the cases.
					int strID = 0;
					// The first two substates show the same string. Any other substate leaves strID
					// at 0.
					switch( mContext.mSubstate ) {
					case GameInstaller.SUBSTATE_DOWNLOAD_CREATE_CLIENT: 
						strID = mContext.getLangStringIndex(R.string.DOWNLOADING_INITIALIZING); break;
					case GameInstaller.SUBSTATE_CHECK_MASTER_FILE:
						strID = mContext.getLangStringIndex(R.string.DOWNLOADING_INITIALIZING); break;
					case GameInstaller.SUBSTATE_DOWNLOAD_DOWNLOAD_FILE:
						strID = mContext.getLangStringIndex(R.string.DOWNLOADING_DOWNLOAD_FILES);
						break;
					}
					m_font_menu.DrawString(canvas, GLResLoader.getString(strID, mContext), mWidth>>1 , mHeight>>1, 3, mPaint);
					m_font_menu.SetSubString(-1, -1);
					
					// The bar is drawn only in SUBSTATE_DOWNLOAD_DOWNLOAD_FILE, because only then
					// are currentDownloadFile and len being used as the progress.
					if( mContext.mSubstate == GameInstaller.SUBSTATE_DOWNLOAD_DOWNLOAD_FILE )
						drawLoadingBar(canvas, mContext.currentDownloadFile, mContext.len);
				break;
			}
			
			case GameInstaller.STATE_DOWNLOAD_FILES_SUCCESFUL:
				{
					drawBackGround(canvas,false, true, false);
					//draw the text at the center of the box
					m_font_menu.WrapText(mContext.mTitleString, mContext.mTitleString.length(), (getWidth()/2)+120);
					m_font_menu.DrawWrap(canvas, mContext.mTitleString, mWidth>>1, (mHeight>>2)-55, 0, -1, 1, 0, mPaint);
					m_font_menu.SetSubString(-1, -1);
					break;
				}
			case GameInstaller.STATE_PIRACY_ERROR:
				{
					drawBackGround(canvas,false, true, true);
					//draw the text at the center of the box
					m_font_menu.WrapText(mContext.mTitleString, mContext.mTitleString.length(), (getWidth()/2)+120);
					m_font_menu.DrawWrap(canvas, mContext.mTitleString, mWidth>>1, (mHeight>>2)-55, 0, -1, 1, 0, mPaint);
					m_font_menu.SetSubString(-1, -1);
					break;
				}
				
		}
	}
	
	/**
	 * Frame 0 painted at the origin is the backdrop, and draw_button_rect adds the dialog box,
	 * frame 4, at mWidth/4 - 100, mHeight/4 - 80. When draw_yes_no is set, buttons and labels are
	 * chosen by state, and each label is drawn 126 pixels right and 30 down from its button's
	 * corner.
	 */
	private void drawBackGround(Canvas canvas, boolean draw_big_box, boolean draw_button_rect, boolean draw_yes_no)
	{
		 
		m_interface_menu.PaintFrame(canvas, 0, 0, 0, 0, 0, 0, mPaint);
		 
		if(draw_button_rect)
		{
		     //draw the big box
		     m_interface_menu.PaintFrame(canvas, 4,  (mWidth>>2) - 100, (mHeight>>2) - 80, 0, 0, 0, mPaint);
		}
		 
		if(draw_yes_no)
		{
			// Default labels, replaced per state below; every key goes through getLangStringIndex
			// before GLResLoader.getString.
			int key_yes = R.string.YES;
			int key_no = R.string.NO;
			int key_cancel = R.string.CANCEL;
			
			if(mContext.mState == GameInstaller.STATE_PIRACY_ERROR)
			{
				//draw ok button
				key_yes = R.string.OK;
				m_interface_menu.PaintFrame(canvas, isYesButtonHighlighted? 6 : 5, mWidth/3 * 2 -m_interface_menu.GetFrameWidth(5) - 15 , (mHeight>>1) + 120, 0, 0, 0, mPaint);
				m_font_menu.DrawString(canvas, GLResLoader.getString(mContext.getLangStringIndex(key_yes), mContext) , mWidth/3 * 2 -m_interface_menu.GetFrameWidth(5) - 15 + 126, (mHeight>>1) + 120+30, 3, mPaint);				
			}
			else if(mContext.mState == GameInstaller.STATE_WATTING_FOR_WIFI)
			{
				//draw cancel button
				m_interface_menu.PaintFrame(canvas, isNoButtonHighlighted? 6 : 5, mWidth/3 * 2 -m_interface_menu.GetFrameWidth(5) - 15 , (mHeight>>1) + 120, 0, 0, 0, mPaint);
				m_font_menu.DrawString(canvas, GLResLoader.getString(mContext.getLangStringIndex(key_cancel), mContext) , mWidth/3 * 2 -m_interface_menu.GetFrameWidth(5) - 15 + 126, (mHeight>>1) + 120+30, 3, mPaint);				
				m_font_menu.SetSubString(-1, -1);
			}
			
			else
			if(mContext.mState == GameInstaller.STATE_NO_WIFI)
			{
				//draw yes button
				key_yes = R.string.WIFI;
				key_no = R.string.S_3G;
				key_cancel = R.string.CANCEL;
				m_interface_menu.PaintFrame(canvas, isYesButtonHighlighted? 6 : 5, (mWidth)/3 -m_interface_menu.GetFrameWidth(5) + 20 , (mHeight>>1) + 120, 0, 0, 0, mPaint);
				m_font_menu.DrawString(canvas, GLResLoader.getString(mContext.getLangStringIndex(key_yes), mContext) , (mWidth/3 -m_interface_menu.GetFrameWidth(5) + 20 + 126), (mHeight>>1) + 120+30, 3, mPaint);
				m_font_menu.SetSubString(-1, -1);
				
				m_interface_menu.PaintFrame(canvas, isNoButtonHighlighted? 6 : 5, mWidth/3 * 2 -m_interface_menu.GetFrameWidth(5) - 15 , (mHeight>>1) + 120, 0, 0, 0, mPaint);
				m_font_menu.DrawString(canvas, GLResLoader.getString(mContext.getLangStringIndex(key_no), mContext) , mWidth/3 * 2 -m_interface_menu.GetFrameWidth(5) - 15 + 126,  (mHeight>>1) + 120+30, 3, mPaint);
				m_font_menu.SetSubString(-1, -1);
				
				m_interface_menu.PaintFrame(canvas, isCancelButtonHighlighted? 6 : 5, mWidth/3 * 3 -m_interface_menu.GetFrameWidth(5) - 50 , (mHeight>>1) + 120, 0, 0, 0, mPaint);
				m_font_menu.DrawString(canvas, GLResLoader.getString(mContext.getLangStringIndex(key_cancel), mContext) , mWidth/3 * 3 -m_interface_menu.GetFrameWidth(5) - 50 + 126, (mHeight>>1) + 120+30, 3, mPaint);
				m_font_menu.SetSubString(-1, -1);
			}
			else
			if(mContext.mState == GameInstaller.STATE_ERROR_WIFI_SECURITY)
			{
				key_no = R.string.OK;
				//draw NO button
				m_interface_menu.PaintFrame(canvas, isNoButtonHighlighted? 6 : 5, mWidth/3 * 2 -m_interface_menu.GetFrameWidth(5) - 15 , (mHeight>>1) + 120, 0, 0, 0, mPaint);
				m_font_menu.DrawString(canvas, GLResLoader.getString(mContext.getLangStringIndex(key_no), mContext) , mWidth/3 * 2 -m_interface_menu.GetFrameWidth(5) - 15 + 126,  (mHeight>>1) + 120+30, 3, mPaint);
				m_font_menu.SetSubString(-1, -1);
			}
			else
			if(mContext.mState == GameInstaller.STATE_AIRPLANE_MODE_ENABLE)
			{
				//draw yes button
				key_yes = R.string.OK;
				key_no = R.string.CANCEL;
				m_interface_menu.PaintFrame(canvas, isYesButtonHighlighted? 6 : 5, ((mWidth>>1)>>1) - 64, (mHeight>>1) + 120, 0, 0, 0, mPaint);
				m_font_menu.DrawString(canvas, GLResLoader.getString(mContext.getLangStringIndex(key_yes), mContext) , ((mWidth>>1)>>1) - 64 + 126, (mHeight>>1) + 120+30, 3, mPaint);
				m_font_menu.SetSubString(-1, -1);
				
				m_interface_menu.PaintFrame(canvas, isNoButtonHighlighted? 6 : 5, (mWidth>>1) + 34, (mHeight>>1) + 120, 0, 0, 0, mPaint);
				m_font_menu.DrawString(canvas, GLResLoader.getString(mContext.getLangStringIndex(key_no), mContext) , (mWidth>>1) + 34 + 126,  (mHeight>>1) + 120+30, 3, mPaint);
				
			}
			else
			{
					//draw yes button
					if ((mContext.mState == GameInstaller.STATE_ERROR || mContext.mState == GameInstaller.STATE_SOLVE_ERROR) && mContext.mStatus == GameInstaller.STATUS_NO_EXTERNAL_STORAGE_FOUND) {
						key_yes = R.string.RETRY;
						key_no = R.string.CANCEL;
					}
					else
					if(mContext.mState == GameInstaller.STATE_CONFIRM_3G)
					{
						key_yes = R.string.CONTINUE;
						key_no = R.string.CANCEL;
					}
					m_interface_menu.PaintFrame(canvas, isYesButtonHighlighted? 6 : 5, ((mWidth>>1)>>1) - 64, (mHeight>>1) + 120, 0, 0, 0, mPaint);
					m_font_menu.DrawString(canvas, GLResLoader.getString(mContext.getLangStringIndex(key_yes), mContext) , ((mWidth>>1)>>1) - 64 + 126, (mHeight>>1) + 120+30, 3, mPaint);
					m_font_menu.SetSubString(-1, -1);
					
					m_interface_menu.PaintFrame(canvas, isNoButtonHighlighted? 6 : 5, (mWidth>>1) + 34, (mHeight>>1) + 120, 0, 0, 0, mPaint);
					m_font_menu.DrawString(canvas, GLResLoader.getString(mContext.getLangStringIndex(key_no), mContext) , (mWidth>>1) + 34 + 126,  (mHeight>>1) + 120+30, 3, mPaint);
					m_font_menu.SetSubString(-1, -1);
				
			}
		}
	}
	
	/**
	 * Paints the bar frame 1 and then fill frame 2, clipped to the width reached. total is the
	 * divisor and must not be 0. With current 4, total 10 and a fill width of 300, prg is 5*300/10
	 * = 150.
	 */
	private void drawLoadingBar(Canvas canvas, int current, int total)
	{
		m_interface_menu.PaintFrame(canvas, 1, (mWidth>>2) - 50, mHeight - 70, 0, 0, 0, mPaint);
		
		m_interface_menu.GetFrameRect(rect, 2, (mWidth>>2) - 40, mHeight - 59, 0, 0, 0);
	
	   int progressBarWidth = rect[2];
	   int progressBarHeight = rect[3];
	   
	   int prg = ((current+1)*progressBarWidth)/total ;
	   
	   // the bar never moves backwards
	   if(prg > m_PrevFillLevel)
		   m_PrevFillLevel = prg;
	   else prg = m_PrevFillLevel;
	   
	   // With mWidth 800, a width of 300 and prg 150: startx = 159, endx = 150 and cboffset = 9.
	   // The fill frame is shifted left by the 150 unfilled pixels, and only the part inside the
	   // clip, which starts at 160 and spans prg pixels, shows.
	   int startx = (mWidth>>2) - 40 -1;
	   int endx = progressBarWidth - prg;
	   int cboffset = startx - (endx);
	   
	   // This holds only when prg exceeds the frame width, for example when current + 1 > total,
	   // and the clamp keeps the frame from moving right of startx.
	   if(cboffset>startx)
		   cboffset = startx;
	   
	   // overrideClip is a static field of ASprite. It is switched off only for the clipped paint
	   // of frame 2 and set back to true right after.
	   ASprite.setClip(	(mWidth>>2) - 40, mHeight - 59, prg, progressBarHeight);   
	   ASprite.overrideClip = false;
	   
	   m_interface_menu.PaintFrame(canvas, 2, cboffset, mHeight - 59, 0, 0, 0, mPaint);

		   ASprite.overrideClip = true;

		
	}
	
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	// isPaused is shared with GameInstaller. Losing focus stops all installer sounds, and
    	// regaining it plays music track 0 again.
    	if (hasFocus) {
			mContext.isPaused = false;
			// Music resumes when focus returns, except in the states that only
			// paint black or the logo.
			if ((mContext.mState != GameInstaller.STATE_LANGUAGE_SELECTION) && (mContext.mState != GameInstaller.STATE_CHECK_EXTERNAL_STORAGE)
					&& (mContext.mState != GameInstaller.STATE_SOLSATRA_LOGO))
				GLMediaPlayer.playInstallerMusic(0, 1.0f, 1, mContext);
        } else {
        	GLMediaPlayer.stopAllInstallerSounds();
			mContext.isPaused = true;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	// Static fields, so the last view to be laid out sets the size every layout formula uses.
    	mWidth = w;
    	mHeight = h;
    }
	
	/**
	 * Posts an empty message; handleMessage ignores its content and just calls invalidate.
	 */
	public void repaint() {
		Message m = handler.obtainMessage();
		handler.sendMessage(m);
	}
	
	public void addLog(String text){
		mLog.add(text);
	}
	
	public void setCurrentTask(String task){
		mTask = task;
	}
	
	public void setProgress(int step, int l){
			mMaxStep = l;
			mStep = step;
	}
	
	/**
	 * A release anywhere on the view counts; unlike updateMenu, this method does not call
	 * cleanTouch.
	 */
	public boolean downloadSucces()
	{
		if(mContext.isTouchOver(0, 0, mWidth, mHeight))
		{
			if (mContext.isTouchReleased())
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * mContext and mPaint become null, so onDraw, updateMenu and downloadSucces must not run after
	 * this call.
	 */
	public void freeResources()
	{
	    mContext = null;
	    mPaint = null;
	    freeASprite(m_solsatra_logo);
	    freeASprite(m_interface_menu);
	    freeASprite(m_font_menu);
	    
	}
	
	/**
	 * The null check covers sprites that were never loaded, such as the logo when loadSolsatraLogo
	 * was not called.
	 */
	public void freeASprite(ASprite sp) {
		if (sp != null)
			sp.FreeAll();
	}
}
