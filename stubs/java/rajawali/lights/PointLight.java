// Stand-in for the rajawali 3D engine (no GL; it only keeps what is set on it).
package rajawali.lights;

public class PointLight extends ALight {
}
