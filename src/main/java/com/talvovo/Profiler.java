/*
 * Measures wall-clock milliseconds between construction and stop and can log them under a name.
 * The static active flag is read only in the constructor, so turning it off does not affect
 * profilers that already exist.
 */
package com.talvovo;

import android.util.Log;

public class Profiler {

	private final static String TAG = "Profiler";
	private static boolean active = true;
	
	public static void setActive(boolean flag) {
        active = flag;
	}
	
	private String name;
	private long start;
	
	public Profiler(String name) {
		if (!active) return;
		this.name = name;
		this.start = System.currentTimeMillis();
	}
	
	public long stop(boolean doLog) {
		// A profiler made while profiling was off has no start, so it measures nothing.
		if (start == 0) return 0;
		 long timeElapsed = System.currentTimeMillis() - this.start;
         if (doLog) {
        	Log.i(TAG, "[" + name + "] finished in " + timeElapsed + " ms");
         }	
		return timeElapsed;
	}
	
	/**
	 * Logs by default.
	 */
	public long stop() {
		return this.stop(true);
	}
	
	
	
	
}
