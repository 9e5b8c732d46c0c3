// Stand-in for the rajawali 3D engine (no GL; it only keeps what is set on it).
package rajawali.materials.textures;

import android.graphics.Bitmap;

public class CubeMapTexture extends ATexture {

    private final Bitmap[] mBitmaps;
    private boolean mEnvironmentTexture;

    public CubeMapTexture(String textureName, Bitmap[] bitmaps) {
        super(textureName);
        mBitmaps = bitmaps;
    }

    /** Despite its name this sets the flag. */
    public void isEnvironmentTexture(boolean environmentTexture) {
        mEnvironmentTexture = environmentTexture;
    }
}
