// Stand-in for the rajawali 3D engine (no GL; it only keeps what is set on it).
package rajawali.renderer;

import android.content.Context;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import rajawali.Camera;
import rajawali.scene.RajawaliScene;

/**
 * Holds one scene and one camera. RajawaliFragment's render thread calls onSurfaceCreated once
 * and then onDrawFrame at the frame rate; the GL arguments are always null.
 */
public class RajawaliRenderer {

    private final Context mContext;
    private final RajawaliScene mCurrentScene = new RajawaliScene();
    private final Camera mCurrentCamera = new Camera();
    private volatile int mFrameRate = 60;
    private View mSurfaceView;

    public RajawaliRenderer(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setFrameRate(int frameRate) {
        mFrameRate = frameRate;
    }

    public int getFrameRate() {
        return mFrameRate;
    }

    public RajawaliScene getCurrentScene() {
        return mCurrentScene;
    }

    public Camera getCurrentCamera() {
        return mCurrentCamera;
    }

    public void setSurfaceView(View surfaceView) {
        mSurfaceView = surfaceView;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        initScene();
    }

    /** Subclasses fill the scene here. */
    protected void initScene() {
    }

    public void onDrawFrame(GL10 gl) {
    }
}
