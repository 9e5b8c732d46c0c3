// Stand-in for the rajawali 3D engine (no GL; it only keeps what is set on it).
package rajawali.lights;

import rajawali.ATransformable3D;

public abstract class ALight extends ATransformable3D {

    private float mPower = 1;

    public void setPower(float power) {
        mPower = power;
    }
}
