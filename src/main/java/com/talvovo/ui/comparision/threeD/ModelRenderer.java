/*
 * Shows one or two 3D models side by side, or a model beside a flat textured image, for comparison
 * on a Rajawali renderer. initScene picks what to load from the fragment's state and sizes the
 * scene from the pieces' top and side values. It then sets the camera back far enough to fit the
 * larger of height or doubled side, places the pieces left and right, and adds materials. When
 * touch is off, onDrawFrame turns the models by accumulated gyroscope readings plus a flip angle,
 * moves the camera on a circle of radius camZ and tilts any image plane to match. The sensor
 * setters, rotate and reset only change fields that the next frame reads.
 */
package com.talvovo.ui.comparision.threeD;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talvovo.Config;
import com.talvovo.R;
import com.talvovo.SystemMessages;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import rajawali.Object3D;
import rajawali.lights.PointLight;
import rajawali.lights.SpotLight;
import rajawali.materials.Material;
import rajawali.materials.textures.ATexture;
import rajawali.materials.textures.Texture;
import rajawali.math.vector.Vector3;
import rajawali.parser.LoaderMaterial;
import rajawali.parser.ParsingException;
import rajawali.primitives.Plane;
import rajawali.renderer.RajawaliRenderer;

public class ModelRenderer extends RajawaliRenderer {

    private static final String TAG = "ModelRenderer";

    private Object3D object;
    private Object3D object2;
    private Plane leftPlane;
    private Plane rightPlane;
    private PointLight pointLight;
    private SpotLight spotLight1;
    private SpotLight spotLight2;
    /**
     * Camera position set at the end of initScene; onDrawFrame measures the camera's vertical
     * shift from it.
     */
    private Vector3 initCamPos;
    /**
     * Distance along z that fits the scene into the field of view; the camera sits 2.5 beyond it
     * in initScene.
     */
    private double dist;
    /**
     * Larger of height and twice side, used as the margin each way between the camera z and the
     * near and far planes.
     */
    private double distNearFarPlane;
    /**
     * Radius of the circle the camera follows in onDrawFrame: the camera z set in initScene.
     */
    private double camZ;
    /**
     * X the camera sits at and looks at; for two pieces it equals o2.side - o1.side, which centers
     * the pair.
     */
    private double center;
    private double height;
    private double side;
    private float rotationY = 0;
    private boolean isRotating = false;
    private boolean isFront = true;
    private final ModelFragment fragment;
    /**
     * Gyroscope totals: xInt is added to the models' Y rotation and zInt becomes the camera's
     * height; reset zeroes both.
     */
    double xInt;
    double yInt;
    double zInt ;
    double angle = Double.MAX_VALUE;
    boolean showedSurface = false;


    private Vector3 mAccValues;
    private Vector3 mGyroValues;

    /**
     * Six cube map drawables handed, in this order, to every LoaderMaterial in addMaterial.
     */
    private final int[] cubemaps;

    public ModelRenderer(Activity activity, final ModelFragment fragment) {
        super(activity);
        this.fragment = fragment;
        this.setFrameRate(30);
        mAccValues = new Vector3();
        mGyroValues = new Vector3();

        // Same array for both models, so they share one environment map set.
        cubemaps = new int[] { R.drawable.nx, R.drawable.px, R.drawable.py, R.drawable.ny, R.drawable.pz, R.drawable.nz };

        Log.i("RENDERER", "absolute path: " + activity.getBaseContext().getFilesDir().getAbsolutePath());
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);
    }

    /**
     * A null model throws, which makes initScene stop before any layout or materials.
     */
    private void loadLeftObject() throws ParsingException {
        object = fragment.getObject1();
        if (object == null)
            throw new ParsingException("The left model could not be loaded.");
        // Side is used as a half width for placing and framing, so it must not be negative.
        object.side = Math.abs(object.side);
        getCurrentScene().addChild(object);
    }

    private void loadRightObject() throws ParsingException {
        object2 = fragment.getObject2();
        if (object2 == null)
            throw new ParsingException("The right model could not be loaded.");
        object2.side = Math.abs(object2.side);
        getCurrentScene().addChild(object2);
    }

    /**
     * Builds an image plane the size of the bitmap and sets side to half its width and top to its
     * height, so the model layout code can handle it too. If the texture fails, the trace is
     * printed and the plane is not added to the scene.
     */
    private void loadLeftSprite() {
        try {
            leftPlane = new Plane(fragment.leftWidth, fragment.leftHeight, 1, 1, Vector3.Axis.Z);
            Material material = new Material();
            material.addTexture(new Texture("leftPlane", fragment.leftBitmap));
            material.setColorInfluence(0);
            leftPlane.setMaterial(material);
            leftPlane.side = fragment.leftWidth / 2.0F;
            leftPlane.top = fragment.leftHeight;
            // Same Y rotation that changeControls restores for touch mode.
            leftPlane.setRotY(180);
            getCurrentScene().addChild(leftPlane);
        } catch (ATexture.TextureException e) {
            e.printStackTrace();
        }
    }

    private void loadRightSprite() {
        try {
            rightPlane = new Plane(fragment.rightWidth, fragment.rightHeight, 1, 1, Vector3.Axis.Z);
            Material material = new Material();
            material.addTexture(new Texture("rightPlane", fragment.rightBitmap));
            material.setColorInfluence(0);
            rightPlane.setMaterial(material);
            rightPlane.side = fragment.rightWidth / 2.0F;
            rightPlane.top = fragment.rightHeight;
            rightPlane.setRotY(180);
            getCurrentScene().addChild(rightPlane);
        } catch (ATexture.TextureException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initScene() {
        spotLight1 = new SpotLight();
        spotLight1.setPosition(5, 15, 15);
        spotLight1.setPower(15);
        spotLight1.setLookAt(0, 5, 0);

        spotLight2 = new SpotLight();
        spotLight2.setPosition(-5, -15, 15);
        spotLight2.setLookAt(0, 5, 0);
        spotLight2.setPower(15);

        pointLight = new PointLight();
        pointLight.setPosition(0, 15, 15);
        pointLight.setPower(25);

        getCurrentScene().addLight(spotLight1);
        getCurrentScene().addLight(spotLight2);


        // With 35 degrees, Math.PI * 35 / 360 below is the half angle in radians, whose tangent is
        // about 0.3153.
        getCurrentCamera().setFieldOfView(35);

        try {
            // States: BOTH two models, LEFT left model with right image, RIGHT left image with right
            // model, SINGLE left model only; any other value loads nothing.
            switch (fragment.state) {
                case ModelFragment.BOTH:
                    loadLeftObject();
                    loadRightObject();
                    break;
                case ModelFragment.LEFT:
                    loadLeftObject();
                    loadRightSprite();
                    break;
                case ModelFragment.RIGHT:
                    loadRightObject();
                    loadLeftSprite();
                    break;
                case ModelFragment.SINGLE:
                    loadLeftObject();
                    break;
            }
        } catch (ParsingException e) {
            // Without its model the scene is left as it is: nothing is placed or given materials.
            e.printStackTrace();
            return;
        }

        switch (fragment.state) {
            case ModelFragment.BOTH:
                setMaxHeightSideAndCenter(object, object2);
                break;
            case ModelFragment.LEFT:
                setMaxHeightSideAndCenter(object, rightPlane);
                break;
            case ModelFragment.RIGHT:
                setMaxHeightSideAndCenter(leftPlane, object2);
                break;
            case ModelFragment.SINGLE:
                height = object.top;
                side = object.side;
                center = 0;
                break;
        }

        // Tall scene: height 4, side 1 gives 4 > 2, so dist = 2 / 0.3153 ≈ 6.34. Wide scene:
        // height 4, side 3 gives dist = 3 / 0.3153 + 2.5 ≈ 12.01.
        if (height > side * 2) {
            dist = (height / 2) / Math.tan(Math.PI * getCurrentCamera().getFieldOfView() / 360);
        } else {
            dist = ((side * 2) / 2) / Math.tan(Math.PI * getCurrentCamera().getFieldOfView() / 360) + 2.5;
        }

        getCurrentCamera().setPosition(center, 0, dist + 2.5);
        camZ = dist + 2.5;

        // Example: camera z 8.84 and margin 4 give a near plane of 3.84 and a far plane of 13.84.
        distNearFarPlane = height > side * 2 ? height : side * 2;

        getCurrentCamera().setNearPlane(Math.abs(getCurrentCamera().getZ()) - distNearFarPlane - 1);
        getCurrentCamera().setFarPlane(Math.abs(getCurrentCamera().getZ()) + distNearFarPlane + 1);

        switch (fragment.state) {
            case ModelFragment.BOTH:
                setPosition(object, object2);
                break;
            case ModelFragment.LEFT:
                setPosition(object, rightPlane);
                break;
            case ModelFragment.RIGHT:
                setPosition(leftPlane, object2);
                break;
            case ModelFragment.SINGLE:
                // The single model stays at x 0, matching center 0.
                object.setX(0);
                object.setY(-object.top/2.0F);
                break;
        }

        getCurrentScene().setBackgroundColor(0);
        initCamPos = new Vector3(center, 0, dist + 2.5);

        // Materials are loaded only after placement, and only for models that were loaded.
        addMaterial();
    }


    /**
     * Runs after setMaxHeightSideAndCenter; the Y values set here replace any it gave. Each piece
     * is moved out by its half width plus 0.25, leaving a 0.5 gap. Sides 1 and 2 give x -1.25 and
     * 2.25.
     */
    private void setPosition(Object3D object1, Object3D object2) {
        object1.setX( -object1.side - 0.25);
        object2.setX( object2.side + 0.25);

        if (object1 instanceof Plane) {
            object1.setY( 0);
        } else {
            object1.setY( -object1.top/2.0F);
        }

        if (object2 instanceof Plane) {
            object2.setY( 0);
        } else {
            object2.setY( -object2.top/2.0F);
        }
    }


    /**
     * Height is the larger top, and the shorter piece is raised by half the difference: tops 4 and
     * 2 give height 4 and o2 at y 1. Side is the larger of the two. With sides 1 and 2, center is
     * 1, midway between the outer edges -2.25 and 4.25.
     */
    private void setMaxHeightSideAndCenter(Object3D o1, Object3D o2) {

        final double top1 = o1.top;
        final double top2 = o2.top;


        if (top1 >= top2) {
            height = top1;
            o2.setY( (top1 - top2) / 2);
        } else {
            height = top2;
            o1.setY( (top2 - top1) / 2);
        }

        side = o1.side > o2.side
                ? o1.side : o2.side;

        center = o2.side - o1.side;
    }

    @Override
    public void onDrawFrame(GL10 glUnused) {
        super.onDrawFrame(glUnused);

        // On the first frame, showSurface sends load notices; its flag stops it from running
        // again.
        if (!showedSurface) {
            showSurface();
        }

        if (fragment.useTouch) {

        } else {
            // The flip steps 20 degrees per frame, so 0 to 180 takes nine frames. The exact ==
            // tests work because both ends are multiples of 20 starting from 0.
            if (isRotating) {
                if (isFront) {
                    rotationY += 20;
                    if (rotationY == 180) {
                        isRotating = false;
                        isFront = false;
                    }
                } else {
                    rotationY -= 20;
                    if (rotationY == 0) {
                        isRotating = false;
                        isFront = true;
                    }
                }
            }

            // Gyro x spins the models, scaled by 9 per frame; gyro y raises or lowers the camera,
            // scaled by 2.
            xInt += mGyroValues.x*9;
            zInt -= mGyroValues.y*2;

            if (object != null && object2 != null) {
                object.setRotation(0, xInt + rotationY, mAccValues.z);
                // The right model turns the other way, so the pair turns as mirror images.
                object2.setRotation(0, -xInt + -rotationY, mAccValues.z);
            } else if (object != null) {
                object.setRotation(0, xInt + rotationY, mAccValues.z);
            } else if (object2 != null) {
                object2.setRotation(0, -xInt + -rotationY, mAccValues.z);
            }


            // The camera stays on a circle of radius camZ in the y-z plane: camZ 10 and zInt 6 put
            // it at y 6, z 8. Once zInt reaches camZ the position is not updated.
            if (Math.pow(camZ, 2) - Math.pow(zInt, 2) > 0) {
                getCurrentCamera().setPosition(center, zInt, Math.sqrt(Math.pow(camZ, 2) - Math.pow(zInt, 2)));

                if (leftPlane != null || rightPlane != null) {
                    Plane plane = null;
                    if (leftPlane != null) {
                        plane = leftPlane;
                    } else {
                        plane = rightPlane;
                    }
                    // difCam is the camera's shift from its start at the same z, and r is its
                    // distance from the plane. asin(difCam / r) tilts the plane toward the camera:
                    // 6 over 10 gives about 36.87 degrees. At y exactly 0 the tilt is left as it
                    // was.
                    Vector3 iniCam = new Vector3(initCamPos.x, initCamPos.y, getCurrentCamera().getZ());
                    double difCam = iniCam.distanceTo(getCurrentCamera().getPosition());
                    double r = plane.getPosition().distanceTo(getCurrentCamera().getPosition());

                    double winkel = Math.asin(difCam / r);
                    if(getCurrentCamera().getY() > 0) {
                        plane.setRotX(Math.toDegrees(winkel));
                    }
                    if (getCurrentCamera().getY() < 0)  {
                        plane.setRotX(-Math.toDegrees(winkel));
                    }
                }
            }
            getCurrentCamera().setLookAt(center, 0, 0);
        }
    }

    /**
     * Each model gets materials looked up by its modelName under Config.MODEL_URL, using the
     * shared cube maps.
     */
    private void addMaterial() {
        if (object != null) {
            LoaderMaterial mDiffuseMaterialLoader = new LoaderMaterial(
                    getContext(), Config.MODEL_URL,
                    object.modelName, cubemaps);

            mDiffuseMaterialLoader.addMaterials(object);
        }

        if (object2 != null) {
            LoaderMaterial mDiffuseMaterialLoader = new LoaderMaterial(
                    getContext(), Config.MODEL_URL,
                    object2.modelName, cubemaps);

            mDiffuseMaterialLoader.addMaterials(object2);
        }
    }

    /**
     * Called from onDrawFrame, so UI work is posted to the main looper. One loadedOneModel notice
     * is posted per loaded model (two for BOTH), and the hint toast follows after 500 ms.
     */
    public void showSurface() {
        showedSurface = true;

        Log.i(TAG, "SHOWSURFACE");
        if (this.object != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ModelHolder.getInstance().loadedOneModel(fragment.state);
                }
            });
        }

        if (this.object2 != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ModelHolder.getInstance().loadedOneModel(fragment.state);
                }
            });
        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                SystemMessages.showToast(getContext(), R.string.rotate_tap);
            }
        }, 500);
    }

    /**
     * Touch clears the look-at target and undoes sensor rotations; planes go back to 180 degrees.
     * For either type the camera is reset to dist + 1.5, one unit nearer than in initScene, and
     * the clipping planes are recomputed from it.
     */
    public void changeControls(ControlType controlType) {
        if (controlType == ControlType.TOUCH) {
            getCurrentCamera().setLookAt(null);

            if (object != null) {
                object.setRotation(0, 0, 0);
            }

            if (object2 != null) {
                object2.setRotation(0, 0, 0);
            }

            if (leftPlane != null) {
                leftPlane.setRotation(0, 180, 0);
            }

            if (rightPlane != null) {
                rightPlane.setRotation(0, 180, 0);
            }
        }

        getCurrentCamera().setPosition(center, 0, dist + 1.5);
        getCurrentCamera().setNearPlane(Math.abs(getCurrentCamera().getZ()) - distNearFarPlane - 1);
        getCurrentCamera().setFarPlane(Math.abs(getCurrentCamera().getZ()) + distNearFarPlane + 1);
    }

    public void hideObjects() {
        if (object != null) {
            object.setVisible(false);
        }

        if (object2 != null) {
            object2.setVisible(false);
        }
    }

    /**
     * Only the gyroscope totals are cleared; rotationY and the flip state are kept.
     */
    public void reset() {
        xInt = 0;
        zInt = 0;
    }

    enum ControlType {
        TOUCH,
        GYROSCOPE
    }

    /**
     * The direction of the flip comes from isFront when onDrawFrame next runs.
     */
    public void rotate() {
        isRotating = true;
    }

    public void setAccelerometerValues(float mAccX, float mAccY, float mAccZ) {
        // Y and z are negated; z is used as the models' Z rotation in onDrawFrame.
        this.mAccValues.setAll(mAccX, -mAccY, -mAccZ);
    }

    public void setGyroscopeValues(float mGyroX, float mGyroY, float mGyroZ) {
        this.mGyroValues.setAll(mGyroX, -mGyroY, -mGyroZ);
    }

    /**
     * A drag of 30 units pans the camera by one unit; y is subtracted rather than added.
     */
    public void moveCamera(float x, float y) {
        getCurrentCamera().setPosition(
                getCurrentCamera().getX() + x / 30,
                getCurrentCamera().getY() - y / 30,
                getCurrentCamera().getZ()
        );
    }

    /**
     * Adds to each model's Y rotation and sets X and Z rotation to 0.
     */
    public void rotateModels(float rotate) {
        if (object != null) {
            object.setRotation(0, object.getRotY() + rotate, 0);
        }
        if (object2 != null) {
            object2.setRotation(0, object2.getRotY() + rotate, 0);
        }
    }

    /**
     * The camera moves in by zoom / 30 only if the result stays between side * 2 + 1 and 75. With
     * side 2 that means 5 < z < 75. The planes here use a margin of twice side, not
     * distNearFarPlane.
     */
    public void zoomCamera(float zoom) {
        double z = getCurrentCamera().getZ() - zoom / 30;
        if (z < 75 && z > side * 2 + 1) {
            getCurrentCamera().setZ(z);

            getCurrentCamera().setNearPlane(getCurrentCamera().getZ() - side * 2 - 1);
            getCurrentCamera().setFarPlane(getCurrentCamera().getZ() + side * 2 + 1);
        }
    }
}
