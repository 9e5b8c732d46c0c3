// Stand-in for the rajawali 3D engine (no GL; it only keeps what is set on it).
package rajawali.primitives;

import rajawali.Object3D;
import rajawali.math.vector.Vector3;

public class Plane extends Object3D {

    private final float mWidth;
    private final float mHeight;

    /** Segments and up axis are accepted but not used: no geometry is built. */
    public Plane(float width, float height, int segmentsW, int segmentsH, Vector3.Axis upAxis) {
        mWidth = width;
        mHeight = height;
    }
}
