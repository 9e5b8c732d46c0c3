/*
 * Holds the app's shared constants and a few lookups. It builds the service URLs, which can be
 * redirected to one server through a system property. It also holds size limits, login state codes
 * and the language list, and sets up Universal Image Loader. It derives image width and language
 * from the device. COMPARISON_URL_BASE_LANGUAGE and countryCode are mutable statics, so any change
 * made to them is seen by every later read.
 */
package com.talvovo;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.Locale;

public class Config {

    /**
     * The system property talvovo.server, for example "http://127.0.0.1:8080", points the API,
     * media and model addresses at one server; without it they keep their defaults.
     */
    private static final String SERVER = System.getProperty("talvovo.server");
    /**
     * SERVER must stay declared above this line: static fields initialise in textual order, and
     * the URLs below are built from it.
     */
    public static final String URL_BASE = SERVER != null ? SERVER : "https://api.example";
    public static final String URL_SADOHT_BASE = "http://192.168.2.130:3000";
    public static final String URL_BASE_STAGE = "http://stage.example";
    /**
     * Not final, so it can be reassigned; at class load it points at the English API path.
     */
    public static String COMPARISON_URL_BASE_LANGUAGE = URL_BASE + "/api/en/";
    public static final String AUTO_COMPLETE_URL_BASE = URL_BASE + "/object?q=";
    public static final String REASON_URL = URL_BASE + "/reason";
    public static final String VOTE_URL = URL_BASE + "/reason/vote";
    public static final String AUTH_URL = URL_BASE + "/auth";
    public static final String PERMISSION_URL = URL_BASE + "/permission?sname=";
    public static final String FLAG_URL = URL_BASE + "/flag";
    public static final String DELETE_URL = URL_BASE + "/remove";
    public static final String ARTICLES_PATH = URL_BASE + "/api/landing/en";
    public static final String MEDIA_SERVER_URL_BASE = SERVER != null ? SERVER + "/media" : "https://s3.amazonaws.com/example-media";
    public static final String MODEL_URL = SERVER != null ? SERVER + "/models/" : "https://media-cdn.example/models/";
    public static final String BLOG_PATH = MEDIA_SERVER_URL_BASE + "/00-blog-pics/00-post_width";
    /**
     * Locale string such as "en_US"; getLanguage takes the part before the first underscore.
     */
    public static String countryCode = Locale.getDefault().toString();
    public static final String APP_TYPE = "android";
    public static final boolean ALLOW_LANDSCAPE = false;
    public static final int MAX_AUTO_COMPLETE_PREDICTIONS = 10;
    public final static float FULLSCREEN_RIVAL_IMAGE_WIDTH_RATIO = 0.7f;
    /**
     * Pixels removed from each axis of a mask in BitmapDecorator.maskBitmap; the 2 px border drawn
     * afterwards restores the size.
     */
    public final static int RIVAL_IMAGE_CROP_SIZE = 4;

    // login states
    public static final int ALREADY_LOGGED_IN = 0;
    public static final int LOGGING_IN = 1;
    public static final int CANCEL_LOG_IN = 2;

    public static final String availableLanguages[] = {"uk", "en", "tr", "sv", "pl", "ko", "it", "hk",
        "es", "de", "cn", "ru", "nl", "ja", "id", "fr", "da", "br", "pt", "zh"};

    public final static int IMAGE_LOADER_THREAD_POOL_SIZE = 5;

    /**
     * Computes the maximum Rival image width from the screen width in dip.
     */
    public static int getMaxRivalImageWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);

        float density = activity.getResources().getDisplayMetrics().density;

        // Converts pixel width to dip and scales by 2.45; for example, 1080 px at density 3 gives
        // 360 dip and returns 882 after truncation.
        float screen_width_dip = displaymetrics.widthPixels / density;
        double ratio = 2.45;
        return (int) (screen_width_dip * ratio);
    }

    public static String getCountryCode() {
        return countryCode;
    }

    public static String getLanguage() {
        // With no underscore, the whole string comes back unchanged; for example, "en_US" gives
        // "en".
        String[] split = getCountryCode().split("_");
        return split[0];
    }

    public static DisplayImageOptions getDisplayImageOptions() {
        // Waits 400 ms before each load and caches images both in memory and on disc.
        return new DisplayImageOptions.Builder()
                .delayBeforeLoading(400)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

    public static ImageLoaderConfiguration getImageLoaderConfiguration(Activity activity) {
        // Disc cache lives in a "MyFolderCache" directory from StorageUtils; it has no size limit
        // and names files by hash code.
        File cacheDir = StorageUtils.getOwnCacheDirectory(activity, "MyFolderCache");

        return new ImageLoaderConfiguration.Builder(activity)

                .threadPriority(Thread.MAX_PRIORITY)
                .threadPoolSize(IMAGE_LOADER_THREAD_POOL_SIZE)
                .defaultDisplayImageOptions(getDisplayImageOptions())
                .discCache(new UnlimitedDiscCache(cacheDir))
                .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .build();
    }

}
