/*
 * Tests the model parsing code: NumberParser's float and int reading, LoaderVasc turning a .vasc
 * file into an Object3D with one child per material, and failures for models that cannot be
 * fetched or read. It also covers LoaderMaterial's texture file names. Parses run through
 * onAnotherThread, which starts a FutureTask on a new thread and waits until it is done. The
 * result or its ExecutionException is then read from the task. Hand-written .vasc text is written
 * into the app's files directory at the path the loader reads.
 */
package rajawali.parser;

import android.content.Context;

import com.talvovo.AppTest;
import com.talvovo.Config;
import com.talvovo.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import rajawali.Object3D;
import rajawali.util.NumberParser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ParserRulesTest extends AppTest {

    /**
     * Six cube map drawables, in the order LoaderMaterial receives them.
     */
    private static final int[] CUBEMAPS = {R.drawable.nx, R.drawable.px, R.drawable.py, R.drawable.ny, R.drawable.pz, R.drawable.nz};

    /**
     * Runs the work on another thread, as the 3D screen does, while the main looper runs the
     * downloads.
     */
    private <T> FutureTask<T> onAnotherThread(Callable<T> work) throws Exception {
        final FutureTask<T> task = new FutureTask<>(work);
        // A plain new thread runs the task, so the main thread stays free for waitFor.
        new Thread(task).start();
        waitFor("the work", task::isDone);
        // The task is already done when returned; get() then gives the result or throws
        // ExecutionException with the work's exception as its cause.
        return task;
    }

    @Test
    public void numbersAreReadFromTheirFirstDigitOnIncludingSignAndExponent() {
        assertEquals(-12.5f, NumberParser.parseFloat("-12.5"), 0);
        // Leading text before the first digit, here v and a space, is skipped.
        assertEquals(1.5f, NumberParser.parseFloat("v 1.5"), 0);
        assertEquals(1500f, NumberParser.parseFloat("1.5e3"), 1e-3);
        assertEquals(0.025f, NumberParser.parseFloat("2.5E-2"), 1e-6);
        assertEquals(42, NumberParser.parseInt("42"));
        // The most negative int is read without overflow.
        assertEquals(Integer.MIN_VALUE, NumberParser.parseInt("-2147483648"));
    }

    @Test
    public void quadsSplitIntoTwoTrianglesPerMaterialAndTheSizeIsKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The base file of this model names htc_one_s.vasc and two materials; a file already on
        // disk is read instead of being downloaded.
        final LoaderVasc loader = new LoaderVasc(context, Config.MODEL_URL, "htc_one_s");
        // Each section gives the count of values that follow: 15 vertex values are five x y z
        // points, uvs and normals have none, and faces has 11.
        String vasc = "vertices 15 -1 0 0 1 0 0 1 2 0 -1 2 0 0 3 0 \n"
                + "uvs 0 \n"
                + "normals 0 \n"
                // A quad (v0 v1 v2 v3) with material 0, a triangle (v3 v2 v4) with material 1.
                + "faces 11 3 0 1 2 3 0 2 3 2 4 1 \n";
        Files.write(new File(context.getFilesDir(), "htc_one_s/htc_one_s.vasc").toPath(), vasc.getBytes(StandardCharsets.UTF_8));

        Object3D model = onAnotherThread(loader::parse).get().getParsedObject();

        assertEquals(2, model.getNumChildren());
        // The quad becomes triangles v0 v1 v2 and v0 v2 v3, each point written as x y z: 18 floats
        // for material 0.
        assertArrayEquals(new float[]{-1, 0, 0, 1, 0, 0, 1, 2, 0, -1, 0, 0, 1, 2, 0, -1, 2, 0},
                model.getChildAt(0).getVertices(), 0);
        assertArrayEquals(new float[]{-1, 2, 0, 1, 2, 0, 0, 3, 0}, model.getChildAt(1).getVertices(), 0);
        // The highest y among the points is 3, at v4.
        assertEquals(3, model.top, 0);
        assertEquals(-1, model.side, 0);
        assertEquals("htc_one_s", model.modelName);
    }

    @Test
    public void aFirstFaceWithoutMaterialGoesToTheFirstMaterial() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LoaderVasc loader = new LoaderVasc(context, Config.MODEL_URL, "htc_one_s");
        // This face list gives no material, yet its triangle still lands in child 0.
        String vasc = "vertices 9 0 0 0 1 0 0 0 1 0 \nuvs 0 \nnormals 0 \nfaces 4 0 0 1 2 \n";
        Files.write(new File(context.getFilesDir(), "htc_one_s/htc_one_s.vasc").toPath(), vasc.getBytes(StandardCharsets.UTF_8));

        Object3D model = onAnotherThread(loader::parse).get().getParsedObject();
        assertArrayEquals(new float[]{0, 0, 0, 1, 0, 0, 0, 1, 0}, model.getChildAt(0).getVertices(), 0);
    }

    @Test
    public void aModelThatCannotBeLoadedFailsItsParseAndGetsRandomColours() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The server has no such model, so its base file is an error page.
        FutureTask<LoaderVasc> unknown = onAnotherThread(new LoaderVasc(context, Config.MODEL_URL, "no_such_model")::parse);
        assertTrue(assertThrows(ExecutionException.class, unknown::get).getCause() instanceof ParsingException);
        // A model file on disk that cannot be opened.
        LoaderVasc loader = new LoaderVasc(context, Config.MODEL_URL, "htc_one_s");
        // A directory at the model file's path cannot be opened as a file, so this parse fails the
        // same way.
        new File(context.getFilesDir(), "htc_one_s/htc_one_s.vasc").mkdir();
        FutureTask<LoaderVasc> unreadable = onAnotherThread(loader::parse);
        assertTrue(assertThrows(ExecutionException.class, unreadable::get).getCause() instanceof ParsingException);

        final LoaderMaterial materials = new LoaderMaterial(context, Config.MODEL_URL, "no_such_model", CUBEMAPS);
        final Object3D model = new Object3D();
        model.addChild(new Object3D());
        // addMaterials also runs off the main thread, wrapped in a Callable that returns null.
        onAnotherThread(() -> {
            materials.addMaterials(model);
            return null;
        });
        // Even when the materials list cannot be loaded, the child still gets a material.
        assertNotNull(model.getChildAt(0).getMaterial());
    }

    @Test
    public void textureNamesLoseTheirPathAndSpacesAndAreLowerCased() {
        LoaderMaterial loader = new LoaderMaterial(RuntimeEnvironment.getApplication(), Config.MODEL_URL, "htc_one_s", CUBEMAPS);
        // Slash and backslash paths are cut to their last part, spaces become underscores and the
        // name is lower-cased: Tex\My Wall.PNG becomes my_wall.png.
        assertEquals("my_wall.png", loader.getOnlyFileName("Tex\\My Wall.PNG"));
        assertEquals("b_c.jpg", loader.getOnlyFileName("models/a/B C.jpg"));
    }
}
