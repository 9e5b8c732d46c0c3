// Stand-in for the rajawali 3D engine (no GL; it only keeps what is set on it).
package rajawali;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import rajawali.renderer.RajawaliRenderer;

/**
 * Draws nothing. While the fragment is resumed a render thread calls the renderer's
 * onSurfaceCreated once per renderer and then onDrawFrame at its frame rate.
 */
public class RajawaliFragment extends Fragment {

    private static final String TAG = "RajawaliFragment";

    protected SurfaceView mSurfaceView;
    protected FrameLayout mLayout;
    protected boolean mMultisamplingEnabled;

    private boolean mGLBackgroundTransparent;
    private RajawaliRenderer mRenderer;
    /** The renderer whose onSurfaceCreated has been called, so a resume does not call it again. */
    private volatile RajawaliRenderer mCreatedRenderer;
    /** The latest render thread, running or stopped; only touched on the main thread. */
    private RenderThread mRenderThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSurfaceView = new SurfaceView(getActivity());
    }

    protected void setGLBackgroundTransparent(boolean transparent) {
        mGLBackgroundTransparent = transparent;
    }

    protected void setRenderer(RajawaliRenderer renderer) {
        stopRendering();
        mRenderer = renderer;
        if (isResumed()) {
            startRendering();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startRendering();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopRendering();
    }

    private void startRendering() {
        if (mRenderer == null || (mRenderThread != null && mRenderThread.isRunning())) {
            return;
        }
        // The new thread first waits for the stopped one to end, so two never draw at once.
        mRenderThread = new RenderThread(mRenderer, mRenderThread);
        mRenderThread.start();
    }

    private void stopRendering() {
        if (mRenderThread != null) {
            mRenderThread.quit();
        }
    }

    private class RenderThread extends Thread {

        private final RajawaliRenderer mThreadRenderer;
        private Thread mPrevious;
        private volatile boolean mRunning = true;

        RenderThread(RajawaliRenderer renderer, Thread previous) {
            super("RajawaliRenderThread");
            // A thread stuck in a caller's wait loop must not keep the process alive.
            setDaemon(true);
            mThreadRenderer = renderer;
            mPrevious = previous;
        }

        boolean isRunning() {
            return mRunning;
        }

        void quit() {
            mRunning = false;
            interrupt();
        }

        @Override
        public void run() {
            waitForPrevious();
            if (!mRunning) {
                return;
            }
            if (mCreatedRenderer != mThreadRenderer) {
                mCreatedRenderer = mThreadRenderer;
                try {
                    mThreadRenderer.onSurfaceCreated(null, null);
                } catch (Throwable t) {
                    Log.e(TAG, "onSurfaceCreated failed", t);
                }
            }
            while (mRunning) {
                long start = System.nanoTime();
                try {
                    mThreadRenderer.onDrawFrame(null);
                } catch (Throwable t) {
                    Log.e(TAG, "onDrawFrame failed", t);
                }
                int frameRate = mThreadRenderer.getFrameRate();
                long wait = 1000 / (frameRate > 0 ? frameRate : 60)
                        - (System.nanoTime() - start) / 1000000;
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        // quit() interrupts; mRunning decides
                    }
                }
            }
        }

        private void waitForPrevious() {
            // Interrupts are ignored here: even a stopped thread must not end before the one
            // it follows, or a later thread could start while that one is still in initScene.
            while (mPrevious != null && mPrevious.isAlive()) {
                try {
                    mPrevious.join();
                } catch (InterruptedException e) {
                    // keep waiting
                }
            }
            mPrevious = null;
        }
    }
}
