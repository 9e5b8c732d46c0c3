// Stand-in for the rajawali 3D engine (no GL; it only keeps what is set on it).
package rajawali.util;

import android.util.Log;

public final class RajLog {

    private static final String TAG = "Rajawali";

    private RajLog() {
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
