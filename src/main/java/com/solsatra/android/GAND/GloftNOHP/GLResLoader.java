/*
 * Loads game data by path or by index, trying three places in order: an Android drawable resource
 * whose name comes from the file's base name, then a file in a fixed game directory on external
 * storage, then a packaged asset. mRes and mAssets are set by init from NovaRenderer.mContext, so
 * init must run before any path or index lookup. The static stream mIS is shared by all methods
 * for the stream being read. Sound data is addressed by an index offset from R.raw.raw_000.
 */
package com.solsatra.android.GAND.GloftNOHP;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

class GLResLoader
{
	/**
	 * Every lookup except getRawResource and getString goes through these, so before init they are
	 * null and those lookups fail.
	 */
	static Resources mRes;
	static AssetManager mAssets;
	static void init()
	{
		nativeInit(0);
		mRes = NovaRenderer.mContext.getResources();
		mAssets = NovaRenderer.mContext.getAssets();
		mIS = null;
	}

	private static native void nativeInit(int fileIO);	
	/**
	 * Stream the current loader method has open; each method sets it back to null after a
	 * successful close.
	 */
	static InputStream mIS;
	
	static final int RES_LOAD_SLEEP_TIME = 20;
	
	/**
	 * Returns the size that available() reports on a freshly opened stream, taken as the whole
	 * length; returns 0 when nothing is found or any step throws.
	 */
	private static int getResourceLength(String path)
	{

		// Only one leading "./" or ".//" is removed, and this happens before trim, so a path with
		// leading spaces keeps its prefix.
		if (path.startsWith(".//"))
		{
			path = path.substring(3);
		} else if (path.startsWith("./"))
			path = path.substring(2);

		path = path.trim();
		
		// Worked example: "./data/Level1.bin" becomes data/Level1.bin, its base lowercased is
		// level1.bin, cut at the first dot to level1, then the directory is put back as
		// data/res_level1. With no slash, lastIndexOf gives -1, so the whole path is the base and
		// the directory part is empty.
		String tmp = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
		
		int s32Ext = tmp.indexOf('.');
		if(s32Ext != -1)
			tmp = tmp.substring(0,s32Ext);
		
		tmp = path.substring(0,path.lastIndexOf('/')+1).concat("res_").concat(tmp);
		
		// A result of 0 means no such drawable, and only then are the external file and the asset
		// tried.
		int ID =  mRes.getIdentifier(tmp,
									 "drawable",NovaRenderer.mContext.getPackageName());
		int temp=0;
		mIS = null;
		
		try {
			if(ID != 0)
			{
				mIS =mRes.openRawResource(ID);
				if(mIS != null)
				{
					/* TO DO : must be a better way to get these ..., but this is the only so far */
					temp = mIS.available();
					mIS.close();
					mIS = null;
					
					return temp;
				}				
			}
			else
			{
				// An external file takes precedence over a packaged asset with the same path.
				File extRes = new File("/sdcard/solsatra/games/nova/"+path);	
				if(extRes.exists()==true)
				{
					try
					{
						FileInputStream fis = new FileInputStream(extRes);
						if(fis != null)
						{
							temp = fis.available();
							fis.close();
						}
						
					}catch (Exception e)
					{
						temp = 0;
					}
				}
				else
				{
					// A missing asset throws here, and the outer catch returns 0.
					mIS = mAssets.open(path,AssetManager.ACCESS_STREAMING);
					
					if(mIS != null)
					{
						/* TO DO : must be a better way to get these ..., but this is the only so far */
						temp = mIS.available();
						mIS.close();
						mIS = null;
					}
				}
			}
		}
		catch (Exception e)
		{
			temp=0;
		}
		return temp;
	}	

	/**
	 * Same lookup as getResourceLength but returns the whole content, or null on any failure; the
	 * buffer is sized from available() and filled by readFully().
	 */
	public static byte[] getResourceFull(String path) 
	{
		
		if (path.startsWith(".//"))
		{
			path = path.substring(3);
		} else if (path.startsWith("./"))
			path = path.substring(2);
		
		
		path = path.trim();
		
		
		String tmp = path.substring(path.lastIndexOf('/') + 1).toLowerCase();

		int s32Ext = tmp.indexOf('.');
		if(s32Ext != -1)
			tmp = tmp.substring(0,s32Ext);
		
		tmp = path.substring(0,path.lastIndexOf('/')+1).concat("res_").concat(tmp);
	
		int ID =  mRes.getIdentifier(tmp,
									 "drawable",NovaRenderer.mContext.getPackageName());
		
		byte[] temp = null;
		mIS = null;
		
		try {
			if(ID != 0)
			{
				mIS =mRes.openRawResource(ID);
				if(mIS != null)
				{
					int resLength = mIS.available();
					temp = new byte[resLength];
					// readFully keeps reading until resLength bytes arrive, so short reads still
					// fill the buffer; a stream that ends early throws, and the result is null.
					new DataInputStream(mIS).readFully(temp, 0, resLength);
					mIS.close();
					mIS = null;
					return temp;
				}				
			}
			else
			{
				File extRes = new File("/sdcard/solsatra/games/nova/"+path);	
				int resLength;
				if(extRes.exists()==true)
				{
					try
					{
						FileInputStream fis = new FileInputStream(extRes);
						if(fis != null)
						{
							resLength = fis.available();
							temp = new byte[resLength];
							new DataInputStream(fis).readFully(temp, 0, resLength);
							fis.close();
						}
						
					}catch (Exception e)
					{
						// A failure reading the external file is handled here, so no stack trace
						// is printed for it.
						temp = null;
					}
				}
				else
				{
					mIS = mAssets.open(path,AssetManager.ACCESS_RANDOM);
					
					if(mIS != null)
					{
						resLength = mIS.available();
						temp = new byte[resLength];
						new DataInputStream(mIS).readFully(temp, 0, resLength);
						mIS.close();
						mIS = null;
					}
				}
			}
		}
		catch (Exception e)
		{
			// only failures while loading from the assets are reported
			if(ID == 0)
				e.printStackTrace();
			temp=null;
		}
		
		return temp;
	}	


	/**
	 * Reads a raw resource by id through mRes, so it needs init. Returns null and prints the trace
	 * on failure.
	 */
	public static byte[] getResourceFull(int id) 
	{
		
		byte[] temp = null;
		
		try
		{
			mIS =mRes.openRawResource(id);
			
			int resLength = mIS.available();
			temp = new byte[resLength];
			new DataInputStream(mIS).readFully(temp, 0, resLength);
			mIS.close();
			mIS = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			temp=null;
		}
		return temp;
	}	
	
	/**
	 * Resolves the resource through the given Context rather than mRes, so it works before init.
	 */
	public static byte[] getRawResource(int ID,Context c) 
	{
		byte[] temp = null;
		
		try
		{
			mIS = c.getResources().openRawResource(ID);
			int resLength = mIS.available();
			temp = new byte[resLength];
			new DataInputStream(mIS).readFully(temp, 0, resLength);
			mIS.close();
			mIS = null;
		}
		catch (Exception e){
			
			e.printStackTrace();
			temp=null;}
		
			return temp;
	}	

	/**
	 * Returns numBytesToRead bytes starting at offset, from the drawable resource or else the
	 * asset. Unlike the other path lookups, it never tries the external file. A negative count
	 * makes the array allocation throw, which gives null.
	 */
	private static byte[] getResourceBytes(String path,int offset, int numBytesToRead)
	{
		if (path.startsWith(".//"))
		{
			path = path.substring(3);
		} else if (path.startsWith("./"))
			path = path.substring(2);
		
		path = path.trim();
		String tmp = path.substring(path.lastIndexOf('/') + 1).toLowerCase();

		int s32Ext = tmp.indexOf('.');
		if(s32Ext != -1)
			tmp = tmp.substring(0,s32Ext);
		
		tmp = path.substring(0,path.lastIndexOf('/')+1).concat("res_").concat(tmp);
		int ID =  mRes.getIdentifier(tmp,
									 "drawable", NovaRenderer.mContext.getPackageName());
		
		byte[] temp;
		mIS = null;
		
		try {
			if(ID != 0)
			{
				mIS =mRes.openRawResource(ID);
				if(mIS != null)
				{
					temp = new byte[numBytesToRead];
					
					// skipBytes and readFully go on past short skips and reads; a stream that ends
					// first throws, and null is returned.
					new DataInputStream(mIS).skipBytes(offset);
					new DataInputStream(mIS).readFully(temp, 0, numBytesToRead);
					mIS.close();
					mIS = null;
					return temp;
				}				
			}
			else
			{
				mIS = mAssets.open(path,AssetManager.ACCESS_RANDOM);
				
				if(mIS != null)
				{
					temp = new byte[numBytesToRead];
					
					// skipBytes skips nothing for a zero or negative offset, so both branches act
					// alike for those values.
					if (offset > 0)
					{
						new DataInputStream(mIS).skipBytes(offset);
					}		
					new DataInputStream(mIS).readFully(temp, 0, numBytesToRead);
					mIS.close();
					mIS = null;
					return temp;
				}
			}
		}
		catch (Exception e)
		{
			// unreadable resource: fall through and return null
		}
		return null;
	}

	/**
	 * Reads the whole sound at index idx; readFully(temp) fills the entire array sized by
	 * available().
	 */
	private static byte[] getSoundRaw(int idx) 
	{
		byte[] temp = null;
		
		try
		{
			// sound resources are numbered consecutively from this raw id
			mIS =mRes.openRawResource(R.raw.raw_000 + idx);
			
			int resLength = mIS.available();
			temp = new byte[resLength];
			new DataInputStream(mIS).readFully(temp);
			mIS.close();
			mIS = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			temp=null;
		}
		
		return temp;
	}	

	/**
	 * Returns the stream still open, without storing it in mIS, so the caller must close it.
	 * Returns null if the id does not exist.
	 */
	public static InputStream getSoundRawIS(int idx) 
	{
		InputStream is = null;
		
		try
		{
			is =mRes.openRawResource(R.raw.raw_000 + idx);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return is;
	}	
	
	/**
	 * Size of the sound at idx as available() reports it, or 0 on failure.
	 */
	private static int getResourceLengthSoundRaw(int idx)
	{
		int temp = 0;
		
		try
		{
			mIS =mRes.openRawResource(R.raw.raw_000 + idx);
			
			temp = mIS.available();
			mIS.close();
			mIS = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			temp = 0;
		}
		
		return temp;
	}	

	/**
	 * Returns null instead of throwing when the id is not a string resource.
	 */
	public static String getString(int id,Context c)
	{
		
		String s = null;
		
		try { 
			s = c.getResources().getString(id);
        } catch (Exception ex) {
        	ex.printStackTrace();
            return null;
        }
		
		return s;
		
	}
	
	
		
}
