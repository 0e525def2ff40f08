package com.solsatra.android.GAND.GloftNOHP.utils;

import com.solsatra.android.GAND.GloftNOHP.GLDebug;

import java.util.Hashtable;

public class Utils
{
	static Hashtable<String, Long> mTimers = new Hashtable<String, Long>();

	/* Starts timing the step "name" */
	public static void initTimer(String name)
	{
		mTimers.put(name, Long.valueOf(System.currentTimeMillis()));
	}

	/* Reports how long the step "name" took since initTimer */
	public static void endTimer(String name)
	{
		Long start = mTimers.remove(name);
		if(start != null)
			GLDebug.INFO("Utils", name + ": " + (System.currentTimeMillis() - start.longValue()) + " ms");
	}
}
