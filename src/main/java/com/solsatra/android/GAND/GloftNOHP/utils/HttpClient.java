package com.solsatra.android.GAND.GloftNOHP.utils;

import com.solsatra.android.GAND.GloftNOHP.GameInstaller;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens a download. A missing file surfaces as FileNotFoundException, a network failure as
 * another IOException (SocketTimeoutException after GameInstaller.REACH_MAX_TIME).
 */
public class HttpClient
{
	HttpURLConnection mConnection;

	public InputStream getInputStream(String url) throws IOException
	{
		close();
		mConnection = (HttpURLConnection) new URL(url).openConnection();
		mConnection.setConnectTimeout(GameInstaller.REACH_MAX_TIME);
		mConnection.setReadTimeout(GameInstaller.REACH_MAX_TIME);
		return mConnection.getInputStream();
	}

	public void close()
	{
		if(mConnection != null)
			mConnection.disconnect();
		mConnection = null;
	}
}
