/*
 * Checks the 3D model screen. Each test builds a ModelFragment with newInstance, passing a mode
 * and one or two model names, and shows it in a started activity through show(). It then reads the
 * renderer's current scene and camera. The assertions tie each model's measured top and side to
 * its position, the camera's distance and field of view, the materials on its children, the empty
 * scene for an unknown model, and the removal of the floating control button when the activity is
 * torn down.
 */
package com.talvovo;

import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;

import com.talvovo.ui.comparision.threeD.ModelFragment;
import com.talvovo.ui.comparision.threeD.ModelRenderer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import rajawali.Camera;
import rajawali.Object3D;
import rajawali.materials.Material;
import rajawali.materials.textures.CubeMapTexture;
import rajawali.materials.textures.Texture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ModelTest extends AppTest {

    /**
     * Tangent of half the 35 degree field of view: PI * 35 / 360 is 17.5 degrees in radians. A
     * height h fits the view at distance (h / 2) / this value.
     */
    private static final double TAN_HALF_FOV = Math.tan(Math.PI * 35 / 360);

    /**
     * Shows the fragment and waits until its renderer has placed the models and drawn a frame.
     */
    private ModelRenderer show(final ModelFragment fragment, final int models) throws Exception {
        start();
        activity.setFragment(fragment, null);
        // The wait needs a renderer, the expected number of models in the scene, and a camera
        // look-at target; the tests take all three together as the sign that placing has finished.
        waitFor("the models", () -> fragment.getmRenderer() != null
                && fragment.getmRenderer().getCurrentScene().getChildren().size() == models
                && fragment.getmRenderer().getCurrentCamera().getLookAt() != null);
        return fragment.getmRenderer();
    }

    @Test
    public void aSingleModelIsDownloadedParsedAndFramed() throws Exception {
        ModelRenderer renderer = show(ModelFragment.newInstance(ModelFragment.SINGLE, "htc_one_s", null, 0, 0, 0, 0), 1);
        Object3D model = renderer.getCurrentScene().getChildren().get(0);
        assertEquals("htc_one_s", model.modelName);
        // A box of 6.5 x 13.1 standing on y 0, centred on x.
        assertEquals(13.1, model.top, 0.01);
        // side holds half the width, 6.5 / 2 = 3.25, while top holds the full height.
        assertEquals(3.25, model.side, 0.01);
        assertEquals(2, model.getNumChildren());
        // The model is moved down by half its height, -13.1 / 2 = -6.55, so its middle sits at y
        // 0.
        assertEquals(-model.top / 2, model.getY(), 1e-6);
        // The materials list gives the body its colour and texture and the reflective front a
        // cube map.
        Material body = model.getChildAt(0).getMaterial();
        assertEquals(0xffd95757, body.getColor());
        assertTrue(body.getTextures().get(0) instanceof Texture);
        assertTrue(model.getChildAt(1).getMaterial().getTextures().get(0) instanceof CubeMapTexture);

        Camera camera = renderer.getCurrentCamera();
        // Half of 13.1 is 6.55; divided by tan 17.5 degrees, about 0.315, that gives roughly 20.8,
        // and the camera stands 2.5 further back than that.
        double dist = (model.top / 2) / TAN_HALF_FOV;
        assertEquals(dist + 2.5, camera.getZ(), 1e-3);
        assertEquals(35, camera.getFieldOfView(), 0);
        assertEquals(2, renderer.getCurrentScene().getLights().size());
    }

    @Test
    public void twoModelsStandSideBySide() throws Exception {
        ModelRenderer renderer = show(ModelFragment.newInstance(ModelFragment.BOTH, "htc_one_s", "nexus_4", 0, 0, 0, 0), 2);
        List<Object3D> models = renderer.getCurrentScene().getChildren();
        // The test does not rely on the order of the scene's children, so each model is found by
        // its name.
        Object3D left = "htc_one_s".equals(models.get(0).modelName) ? models.get(0) : models.get(1);
        Object3D right = left == models.get(0) ? models.get(1) : models.get(0);
        assertEquals("nexus_4", right.modelName);
        // Each model is pushed out by its own half width plus a 0.25 gap, the left one to negative
        // x and the right one to positive x.
        assertEquals(-left.side - 0.25, left.getX(), 1e-6);
        assertEquals(right.side + 0.25, right.getX(), 1e-6);
        assertTrue(right.top > left.top);
        assertEquals(-right.top / 2, right.getY(), 1e-6);
        // The camera shifts on x by right.side - left.side, so a wider right model moves it to the
        // right.
        assertEquals(right.side - left.side, renderer.getCurrentCamera().getX(), 1e-6);
    }

    @Test
    public void aModelTheServerDoesNotHaveLeavesTheSceneEmpty() throws Exception {
        final ModelFragment fragment = ModelFragment.newInstance(ModelFragment.SINGLE, "no_such_model", null, 0, 0, 0, 0);
        start();
        activity.setFragment(fragment, null);
        waitFor("a frame", () -> fragment.getmRenderer() != null
                && fragment.getmRenderer().getCurrentCamera().getLookAt() != null);
        // An unknown model still gives a frame with a camera target, but the scene has no
        // children.
        assertEquals(0, fragment.getmRenderer().getCurrentScene().getChildren().size());
        // the renderer set up its scene without failing
        assertTrue(ShadowLog.getLogsForTag("RajawaliFragment").isEmpty());
    }

    @Test
    public void theControlButtonGoesWithTheScreen() throws Exception {
        ModelFragment fragment = ModelFragment.newInstance(ModelFragment.SINGLE, "htc_one_s", null, 0, 0, 0, 0);
        show(fragment, 1);
        fragment.showControlUI();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // The control button is taken to be the last window view added after showControlUI.
        View button = windows.get(windows.size() - 1);
        assertTrue(button instanceof ImageView);
        controller.pause().stop().destroy();
        // Idling the main looper runs any main-thread work queued by the teardown before the
        // window list is read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(WindowManagerGlobal.getInstance().getWindowViews().contains(button));
    }
}
