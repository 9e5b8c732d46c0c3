// Stand-in for the rajawali 3D engine (no GL; it only keeps what is set on it).
package rajawali.materials;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rajawali.materials.methods.DiffuseMethod;
import rajawali.materials.methods.SpecularMethod;
import rajawali.materials.textures.ATexture;

public class Material {

    private final List<ATexture> mTextures = new CopyOnWriteArrayList<ATexture>();
    private float mColorInfluence = 1;
    private boolean mLightingEnabled;
    private DiffuseMethod mDiffuseMethod;
    private SpecularMethod mSpecularMethod;
    private int mColor;
    private int mAmbientColor;

    /** Refuses null and a texture that is already on this material. */
    public void addTexture(ATexture texture) throws ATexture.TextureException {
        if (texture == null) {
            throw new ATexture.TextureException("texture is null");
        }
        if (mTextures.contains(texture)) {
            throw new ATexture.TextureException("texture " + texture.getTextureName() + " added twice");
        }
        mTextures.add(texture);
    }

    public List<ATexture> getTextures() {
        return mTextures;
    }

    public void setColorInfluence(float influence) {
        mColorInfluence = influence;
    }

    public void enableLighting(boolean enabled) {
        mLightingEnabled = enabled;
    }

    public void setDiffuseMethod(DiffuseMethod diffuseMethod) {
        mDiffuseMethod = diffuseMethod;
    }

    public void setSpecularMethod(SpecularMethod specularMethod) {
        mSpecularMethod = specularMethod;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setAmbientColor(int color) {
        mAmbientColor = color;
    }
}
