// Stand-in for the rajawali 3D engine (no GL; it only keeps what is set on it).
package rajawali;

public class Camera extends ATransformable3D {

    private double mFieldOfView = 45;
    private double mNearPlane = 1;
    private double mFarPlane = 120;

    public void setFieldOfView(double fieldOfView) {
        mFieldOfView = fieldOfView;
    }

    public double getFieldOfView() {
        return mFieldOfView;
    }

    public void setNearPlane(double nearPlane) {
        mNearPlane = nearPlane;
    }

    public void setFarPlane(double farPlane) {
        mFarPlane = farPlane;
    }
}
