// Stand-in for the rajawali 3D engine (no GL; it only keeps what is set on it).
package rajawali.materials.methods;

public abstract class DiffuseMethod {

    public static class Lambert extends DiffuseMethod {
    }
}
