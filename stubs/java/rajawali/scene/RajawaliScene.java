// Stand-in for the rajawali 3D engine (no GL; it only keeps what is set on it).
package rajawali.scene;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rajawali.Object3D;
import rajawali.lights.ALight;

/**
 * Children and lights are filled on the render thread; the lists are safe to read from others.
 */
public class RajawaliScene {

    private final List<Object3D> mChildren = new CopyOnWriteArrayList<Object3D>();
    private final List<ALight> mLights = new CopyOnWriteArrayList<ALight>();
    private volatile int mBackgroundColor;

    public void addChild(Object3D child) {
        mChildren.add(child);
    }

    public List<Object3D> getChildren() {
        return mChildren;
    }

    public void addLight(ALight light) {
        mLights.add(light);
    }

    public List<ALight> getLights() {
        return mLights;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }
}
