package rajawali.util;

import android.util.Log;

public class Profiler {
    
    private static final String TAG = "Profiler";
    /**
     * Shared by all instances and checked only in the constructor.
     */
    private static boolean active = true;
    private String name;
    private long start;
    
    public static void setActive(boolean active) {
        Profiler.active = active;
    }
    
    public Profiler(String name) {
        if (!active) return;
        this.name = name;
        this.start = System.currentTimeMillis();
    }
    
    /**
     * Wall-clock millisecond difference; logs under the "Profiler" tag only when log is true.
     * An instance made while inactive never started: it returns 0 and logs nothing.
     */
    public long stop(boolean log) {
        if (start == 0) return 0;
        long delta = System.currentTimeMillis() - start;
        if (log) Log.i(TAG, "[" + name + "] finished in " + delta + " ms");
        return delta;
    }
    
    public long stop() {
        return stop(true);
    }
}
