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
     */
    public long stop(boolean log) {
        long delta = System.currentTimeMillis() - start;
        if (log) Log.i(TAG, "[" + name + "] finished in " + delta + " ms");
        return delta;
    }
    
    public long stop() {
        return stop(true);
    }
}
