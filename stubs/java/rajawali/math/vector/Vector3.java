// Stand-in for the rajawali 3D engine (no GL; it only keeps what is set on it).
package rajawali.math.vector;

public class Vector3 {

    public enum Axis {
        X, Y, Z
    }

    public double x;
    public double y;
    public double z;

    public Vector3() {
    }

    public Vector3(double x, double y, double z) {
        setAll(x, y, z);
    }

    public void setAll(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double distanceTo(Vector3 other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
