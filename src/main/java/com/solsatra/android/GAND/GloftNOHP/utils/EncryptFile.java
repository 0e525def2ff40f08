package com.solsatra.android.GAND.GloftNOHP.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A small record file (licence, free tries) whose bytes are not stored plain: each byte is XORed
 * with a key byte that depends on its position, so read gives back what write wrote. Each write
 * replaces the whole file; the object may be used again after close.
 */
public class EncryptFile
{
	private static final byte[] KEY = "GloftNOHP".getBytes();

	String mPath;
	FileInputStream mIn;
	FileOutputStream mOut;

	public EncryptFile(String path)
	{
		mPath = path;
	}

	public int read(byte[] data) throws IOException
	{
		close();
		mIn = new FileInputStream(mPath);
		int count = 0;
		int read;
		while(count < data.length && (read = mIn.read(data, count, data.length - count)) > 0)
			count += read;
		for(int i = 0; i < count; i++)
			data[i] ^= mask(i);
		return count;
	}

	public void write(byte[] data) throws IOException
	{
		close();
		byte[] coded = new byte[data.length];
		for(int i = 0; i < data.length; i++)
			coded[i] = (byte) (data[i] ^ mask(i));
		mOut = new FileOutputStream(mPath);
		mOut.write(coded);
	}

	public void close() throws IOException
	{
		if(mIn != null)
			mIn.close();
		if(mOut != null)
			mOut.close();
		mIn = null;
		mOut = null;
	}

	private static byte mask(int i)
	{
		return (byte) (KEY[i % KEY.length] + i * 31 + 1);
	}
}
