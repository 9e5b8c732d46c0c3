// Stand-in for the rajawali 3D engine (no GL; it only keeps what is set on it).
package rajawali.materials.methods;

public abstract class SpecularMethod {

    public static class Phong extends SpecularMethod {

        private int mSpecularColor;
        private float mShininess;

        public void setSpecularColor(int color) {
            mSpecularColor = color;
        }

        public void setShininess(float shininess) {
            mShininess = shininess;
        }
    }
}
