package com.talvovo;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvovo.activities.MainActivity;
import com.talvovo.fedex.FacebookAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.Callable;

import apistub.ApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the API stand-in once per JVM, points the app at it and runs MainActivity as its host
 * does. The setting has to be made before Config loads.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    static {
        if (System.getProperty("talvovo.server") == null) {
            try {
                System.setProperty("talvovo.server", ApiServer.start(0).url());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void signedOut() {
        // Native graphics set up their NIO class references on first use, which fails on the
        // app's worker threads: use them here first.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        FacebookAuth auth = FacebookAuth.getInstance();
        auth.logOut();
        auth.setSessionCookie(null);
        auth.setUserName(null);
        auth.setUserID(null);
    }

    @After
    public void releaseSingletons() {
        AjaxCallback.cancel();
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * Runs the main looper until the condition holds, for at most 30 s.
     */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Runs the main looper for this long, so that whatever is still on its way arrives.
     */
    protected void runFor(long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        waitFor("the time to pass", () -> System.currentTimeMillis() > end);
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }
}
