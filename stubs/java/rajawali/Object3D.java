// Stand-in for the rajawali 3D engine (no GL; it only keeps what is set on it).
package rajawali;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rajawali.materials.Material;

public class Object3D extends ATransformable3D {

    /** Size and model name filled in by the app's loaders. */
    public float side;
    public float top;
    public String modelName;

    private final String mName;
    private final List<Object3D> mChildren = new CopyOnWriteArrayList<Object3D>();
    private boolean mVisible = true;
    private boolean mTransparent;
    private Material mMaterial;
    private float[] mVertices;
    private float[] mNormals;
    private float[] mTextureCoords;
    private float[] mColors;
    private int[] mIndices;

    public Object3D() {
        this(null);
    }

    public Object3D(String name) {
        mName = name;
    }

    public void addChild(Object3D child) {
        mChildren.add(child);
    }

    public int getNumChildren() {
        return mChildren.size();
    }

    public Object3D getChildAt(int index) {
        return mChildren.get(index);
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public void setMaterial(Material material) {
        mMaterial = material;
    }

    public Material getMaterial() {
        return mMaterial;
    }

    public void setTransparent(boolean transparent) {
        mTransparent = transparent;
    }

    /** Keeps the arrays as given; nothing is uploaded anywhere. */
    public void setData(float[] vertices, float[] normals, float[] textureCoords, float[] colors,
            int[] indices) {
        mVertices = vertices;
        mNormals = normals;
        mTextureCoords = textureCoords;
        mColors = colors;
        mIndices = indices;
    }

    public float[] getVertices() {
        return mVertices;
    }
}
