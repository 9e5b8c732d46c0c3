// Stand-in for the rajawali 3D engine (no GL; it only keeps what is set on it).
package rajawali;

import rajawali.math.vector.Vector3;

/**
 * Position, rotation (degrees) and look-at target shared by objects, lights and the camera.
 */
public abstract class ATransformable3D {

    protected final Vector3 mPosition = new Vector3();
    protected double mRotX;
    protected double mRotY;
    protected double mRotZ;
    /** null when no look-at target is set. */
    protected Vector3 mLookAt;

    public void setPosition(double x, double y, double z) {
        mPosition.setAll(x, y, z);
    }

    /** The object's own position vector, not a copy. */
    public Vector3 getPosition() {
        return mPosition;
    }

    public void setX(double x) {
        mPosition.x = x;
    }

    public void setY(double y) {
        mPosition.y = y;
    }

    public void setZ(double z) {
        mPosition.z = z;
    }

    public double getX() {
        return mPosition.x;
    }

    public double getY() {
        return mPosition.y;
    }

    public double getZ() {
        return mPosition.z;
    }

    public void setRotX(double rotX) {
        mRotX = rotX;
    }

    public void setRotY(double rotY) {
        mRotY = rotY;
    }

    public double getRotX() {
        return mRotX;
    }

    public double getRotY() {
        return mRotY;
    }

    public void setRotation(double rotX, double rotY, double rotZ) {
        mRotX = rotX;
        mRotY = rotY;
        mRotZ = rotZ;
    }

    public void setLookAt(double x, double y, double z) {
        mLookAt = new Vector3(x, y, z);
    }

    /** A null target clears the look-at; otherwise the values are copied. */
    public void setLookAt(Vector3 lookAt) {
        mLookAt = lookAt == null ? null : new Vector3(lookAt.x, lookAt.y, lookAt.z);
    }

    public Vector3 getLookAt() {
        return mLookAt;
    }
}
