// Stand-in for the rajawali 3D engine (no GL; it only keeps what is set on it).
package rajawali.materials.textures;

import android.graphics.Bitmap;

public class AlphaMapTexture extends ATexture {

    private final Bitmap mBitmap;

    public AlphaMapTexture(String textureName, Bitmap bitmap) {
        super(textureName);
        mBitmap = bitmap;
    }
}
