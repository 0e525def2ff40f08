package com.solsatra.android.GAND.GloftNOHP;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * A sprite of the installer screens, read from res/raw in the project's own plain format. The
 * table resource lists one frame a line, "width height offsetX offsetY", and the resource that
 * follows it (the "_01" one) is a PNG image whose pixel n is the solid colour of frame n. A font
 * sprite's table holds "font size colour" instead, and its "_01" resource is the TrueType face that
 * its text is drawn in.
 */
public class ASprite
{
	// While true the clip set last is not applied; InstallerView clears it around one PaintFrame.
	public static boolean overrideClip = true;
	static Rect mClip = new Rect();

	View mView;
	Bitmap[] mFrames;
	int[][] mFrameModules; // width, height, offsetX, offsetY

	Typeface mTypeface;
	Paint mFontPaint;
	int mTextColor;

	// Start and end offsets of each line found by WrapText.
	Vector<Integer> mWraps = new Vector<Integer>();
	int mSubStart = -1;
	int mSubEnd = -1;

	int[] mRect = new int[4];

	public ASprite(View view)
	{
		mView = view;
	}

	public void Load(int rawId)
	{
		Resources res = mView.getResources();
		Vector<int[]> frames = new Vector<int[]>();
		try
		{
			BufferedReader table = new BufferedReader(new InputStreamReader(res.openRawResource(rawId)));
			String line;
			while((line = table.readLine()) != null)
			{
				String[] field = line.trim().split("\\s+");
				if(line.startsWith("#") || field.length < 3)
					continue;
				if(field[0].equals("font"))
				{
					File face = new File(mView.getContext().getCacheDir(), "font_" + rawId + ".ttf");
					FileOutputStream out = new FileOutputStream(face);
					out.write(GLResLoader.getRawResource(rawId + 1, mView.getContext()));
					out.close();
					mTypeface = Typeface.createFromFile(face);
					mFontPaint = new Paint();
					mFontPaint.setTypeface(mTypeface);
					mFontPaint.setTextSize(Integer.parseInt(field[1]));
					mTextColor = 0xff000000 | Integer.parseInt(field[2], 16);
				}
				else
					frames.add(new int[] { Integer.parseInt(field[0]), Integer.parseInt(field[1]), Integer.parseInt(field[2]), Integer.parseInt(field[3]) });
			}
			table.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

		if(frames.size() > 0)
		{
			Bitmap image = BitmapFactory.decodeStream(res.openRawResource(rawId + 1));
			mFrames = new Bitmap[frames.size()];
			mFrameModules = new int[frames.size()][];
			for(int i = 0; i < mFrames.length; i++)
			{
				mFrames[i] = Bitmap.createBitmap(image, i, 0, 1, 1);
				mFrameModules[i] = frames.get(i);
			}
		}
	}

	public void FreeAll()
	{
		if(mFrames != null)
			for(int i = 0; i < mFrames.length; i++)
				mFrames[i].recycle();
		mFrames = null;
		mFrameModules = null;
		mTypeface = null;
		mFontPaint = null;
	}

	public static void setClip(int x, int y, int width, int height)
	{
		mClip.set(x, y, x + width, y + height);
	}

	public int GetFrameWidth(int frame)
	{
		return mFrameModules[frame][0];
	}

	public int GetFrameHeight(int frame)
	{
		return mFrameModules[frame][1];
	}

	/**
	 * Fills rect with x, y, width and height of the frame drawn at x, y; hx, hy is a hotspot taken
	 * off the position. flags (flips) is 0 in every call and not used.
	 */
	public void GetFrameRect(int[] rect, int frame, int x, int y, int flags, int hx, int hy)
	{
		rect[0] = x + mFrameModules[frame][2] - hx;
		rect[1] = y + mFrameModules[frame][3] - hy;
		rect[2] = mFrameModules[frame][0];
		rect[3] = mFrameModules[frame][1];
	}

	public void PaintFrame(Canvas canvas, int frame, int x, int y, int flags, int hx, int hy, Paint paint)
	{
		GetFrameRect(mRect, frame, x, y, flags, hx, hy);
		canvas.save();
		if(!overrideClip)
			canvas.clipRect(mClip);
		canvas.drawBitmap(mFrames[frame], null, new Rect(mRect[0], mRect[1], mRect[0] + mRect[2], mRect[1] + mRect[3]), paint);
		canvas.restore();
	}

	/**
	 * Limits the next DrawString to text[start, end); -1, -1 is the whole text.
	 */
	public void SetSubString(int start, int end)
	{
		mSubStart = start;
		mSubEnd = end;
	}

	/**
	 * Anchor bits as in the classic graphics constants: 1 centres horizontally, 2 vertically;
	 * without them x, y is the top left corner of the text.
	 */
	public void DrawString(Canvas canvas, String text, int x, int y, int anchor, Paint paint)
	{
		if(mSubStart >= 0)
			text = text.substring(mSubStart, mSubEnd);
		paint.setTypeface(mTypeface);
		paint.setTextSize(mFontPaint.getTextSize());
		paint.setColor(mTextColor);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		float left = x;
		float top = y;
		if((anchor & 1) != 0)
			left -= paint.measureText(text) / 2;
		if((anchor & 2) != 0)
			top -= (metrics.descent - metrics.ascent) / 2;
		canvas.drawText(text, left, top - metrics.ascent, paint);
	}

	/**
	 * Breaks the first length characters of text at spaces into lines no wider than width; a word
	 * wider than width stands alone on its line.
	 */
	public void WrapText(String text, int length, int width)
	{
		mWraps.clear();
		int start = 0;
		while(start < length)
		{
			int end = -1;
			for(int next = start; next < length; )
			{
				int space = text.indexOf(' ', next);
				int wordEnd = (space < 0 || space > length) ? length : space;
				if(end >= 0 && mFontPaint.measureText(text, start, wordEnd) > width)
					break;
				end = wordEnd;
				next = wordEnd + 1;
			}
			mWraps.add(start);
			mWraps.add(end);
			start = end + 1;
		}
	}

	/**
	 * Draws the lines firstLine to lastLine (-1 is the last) of the text that WrapText broke, one
	 * under the other from y down, lineSpace pixels apart, each placed on x by anchor. It leaves
	 * the last line as the substring.
	 */
	public void DrawWrap(Canvas canvas, String text, int x, int y, int firstLine, int lastLine, int anchor, int lineSpace, Paint paint)
	{
		if(lastLine < 0)
			lastLine = mWraps.size() / 2 - 1;
		Paint.FontMetrics metrics = mFontPaint.getFontMetrics();
		int lineHeight = (int) (metrics.descent - metrics.ascent) + lineSpace;
		for(int line = firstLine; line <= lastLine; line++)
		{
			SetSubString(mWraps.get(line * 2), mWraps.get(line * 2 + 1));
			DrawString(canvas, text, x, y + (line - firstLine) * lineHeight, anchor, paint);
		}
	}
}
