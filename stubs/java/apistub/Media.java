// Stand-in for the app's API server: pictures and 3D models generated from the data at request time.
package apistub;

import static apistub.Store.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import javax.imageio.ImageIO;
import java.awt.*;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;
import java.util.function.Consumer;

final class Media {

    /** One colour per product: hues spread evenly over the products in the data. */
    static Color productColor(Store store, JsonObject product) {
        return Color.getHSBColor((float) new ArrayList<>(store.products.values()).indexOf(product) / store.products.size(), 0.6f, 0.85f);
    }

    static Color colorOf(String text) {
        return Color.getHSBColor((text.hashCode() & 0xffff) / 65536f, 0.5f, 0.8f);
    }

    static byte[] solid(int w, int h, Color color, String format) throws IOException {
        return draw(w, h, false, format, g -> g.setColor(color), g -> g.fillRect(0, 0, w, h));
    }

    /** Opaque black outside a transparent centred ellipse. */
    static byte[] mask(int w, int h) throws IOException {
        return draw(w, h, true, "png", g -> g.fillRect(0, 0, w, h), g -> g.setComposite(AlphaComposite.Clear),
                g -> g.fill(new Ellipse2D.Double(w * 0.05, h * 0.05, w * 0.9, h * 0.9)));
    }

    /** A head and shoulders in white on the user's colour. */
    static byte[] avatar(String userId) throws IOException {
        return draw(64, 64, false, "png", g -> g.setColor(colorOf(userId)), g -> g.fillRect(0, 0, 64, 64), g -> g.setColor(Color.WHITE),
                g -> g.fillOval(20, 10, 24, 24), g -> g.fillOval(10, 38, 44, 40));
    }

    /** The diffuse texture: the product's colour with a darker frame. */
    static byte[] texture(Color color) throws IOException {
        return draw(128, 128, false, "png", g -> g.setColor(color.darker()), g -> g.fillRect(0, 0, 128, 128), g -> g.setColor(color),
                g -> g.fillRect(8, 8, 112, 112));
    }

    @SafeVarargs
    private static byte[] draw(int w, int h, boolean alpha, String format, Consumer<Graphics2D>... steps) throws IOException {
        BufferedImage img = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.BLACK);
        for (Consumer<Graphics2D> step : steps) step.accept(g);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(img, format, out)) throw new IOException("no writer for " + format);
        return out.toByteArray();
    }

    // ---- models

    static String[] materialNames(String model) {
        return new String[] {model + "_body", model + "_front"};
    }

    /** The base file: {vasc, metadata:{materials:2}, materials:[...]}; only material 0 has a texture. */
    static JsonObject baseFile(String model, Color color) {
        JsonArray mats = new JsonArray();
        Color[] colors = {color, Color.DARK_GRAY};
        for (int i = 0; i < 2; i++) {
            JsonArray rgb = new JsonArray();
            for (float c : colors[i].getRGBColorComponents(null)) rgb.add(Math.round(c * 1000) / 1000f);
            JsonObject m = obj("DbgName", materialNames(model)[i], "DbgIndex", i, "colorDiffuse", rgb);
            if (i == 0) m.addProperty("mapDiffuse", model + "_diffuse.png");
            mats.add(m);
        }
        return obj("vasc", model + ".vasc", "metadata", obj("materials", 2), "materials", mats);
    }

    /** The material list, one entry per DbgName of the base file; the front is dark, glossy and reflective. */
    static JsonArray materials(String model, Color color) {
        JsonArray out = new JsonArray();
        for (int i = 0; i < 2; i++)
            out.add(obj("name", materialNames(model)[i], "DbgName", materialNames(model)[i], "type", "MeshPhongMaterial",
                    "color", i == 0 ? color.getRGB() & 0xffffff : 0x202020, "ambient", 0x101010, "emissive", 0,
                    "specular", i == 0 ? 0x333333 : 0x999999, "shininess", i == 0 ? 30 : 80, "opacity", 1, "transparent", false,
                    "reflectivity", i == 0 ? 0 : 0.6));
        return out;
    }

    // Box corners: bit 0 = +x, bit 1 = top (y = h), bit 2 = +z. Each face is a quad, counter-clockwise seen
    // from outside, with its normal index (normals below) and material: the +z face is material 1.
    private static final int[][] FACES = {
        {1, 3, 7, 5, 0, 0}, {0, 4, 6, 2, 1, 0}, {2, 6, 7, 3, 2, 0}, {0, 1, 5, 4, 3, 0}, {0, 2, 3, 1, 5, 0}, {4, 5, 7, 6, 4, 1}};
    private static final float[] NORMALS = {1, 0, 0, -1, 0, 0, 0, 1, 0, 0, -1, 0, 0, 0, 1, 0, 0, -1};
    private static final float[] UVS = {0, 0, 1, 0, 1, 1, 0, 1};
    /** quad (bit 0) | material index (bit 1) | face-vertex uvs (bit 3) | face-vertex normals (bit 5) */
    static final int FACE_TYPE = 1 | 2 | 8 | 32;

    /** The box as four lines: "vertices N v.. ", "uvs N ..", "normals N ..", "faces N ..", each value followed by a space. */
    static String vasc(float w, float h, float d) {
        float[] v = new float[24];
        for (int i = 0; i < 8; i++) {
            v[i * 3] = (i & 1) != 0 ? w / 2 : -w / 2;
            v[i * 3 + 1] = (i & 2) != 0 ? h : 0;
            v[i * 3 + 2] = (i & 4) != 0 ? d / 2 : -d / 2;
        }
        int[] f = new int[FACES.length * 14];
        int k = 0;
        for (int[] face : FACES) {
            f[k++] = FACE_TYPE;
            for (int i = 0; i < 4; i++) f[k++] = face[i];
            f[k++] = face[5];
            for (int i = 0; i < 4; i++) f[k++] = i;
            for (int i = 0; i < 4; i++) f[k++] = face[4];
        }
        StringBuilder sb = new StringBuilder();
        line(sb, "vertices", v);
        line(sb, "uvs", UVS);
        line(sb, "normals", NORMALS);
        sb.append("faces ").append(f.length).append(' ');
        for (int x : f) sb.append(x).append(' ');
        return sb.append('\n').toString();
    }

    private static void line(StringBuilder sb, String name, float[] values) {
        sb.append(name).append(' ').append(values.length).append(' ');
        for (float x : values) sb.append(new BigDecimal(String.format(Locale.ROOT, "%.4f", x)).stripTrailingZeros().toPlainString()).append(' ');
        sb.append('\n');
    }
}
