// Stand-in for the rajawali 3D engine (no GL; it only keeps what is set on it).
package rajawali.materials.textures;

public abstract class ATexture {

    public static class TextureException extends Exception {

        private static final long serialVersionUID = 1L;

        public TextureException(String msg) {
            super(msg);
        }
    }

    private final String mTextureName;
    private float mInfluence = 1;

    protected ATexture(String textureName) {
        mTextureName = textureName;
    }

    public String getTextureName() {
        return mTextureName;
    }

    public void setInfluence(float influence) {
        mInfluence = influence;
    }
}
