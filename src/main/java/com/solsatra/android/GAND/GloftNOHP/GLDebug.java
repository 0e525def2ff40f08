package com.solsatra.android.GAND.GloftNOHP;

/*
 Debug Class. All the calls go here so no Log is present in the release version
*/

public class GLDebug
{
	/**
	 * Every logging method below has an empty body, so log calls cost only building their message
	 * strings and never write output, whatever this flag holds.
	 */
	public static final boolean DEBUG = false;

	/* Debug messages "tag" is the identifier where the message came from(Activity/Class) and "msg" is the message itself */
	public static void DBG(String tag, String msg)
	{
	}

	/* Information messsage "tag" is the identifier where the message came from(Activity/Class) and "msg" is the message itself */
	public static void INFO(String tag, String msg)
	{
	}

	/* Warning message "tag" is the identifier where the message came from(Activity/Class) and "msg" is the message itself */
	public static void WARN(String tag, String msg)
	{
	}

	/* Error message "tag" is the identifier where the message came from(Activity/Class) and "msg" is the error itself */
	public static void ERR(String tag, String msg)
	{
	}
}
