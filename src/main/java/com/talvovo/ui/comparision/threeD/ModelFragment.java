package com.talvovo.ui.comparision.threeD;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talvovo.Config;
import com.talvovo.Profiler;
import com.talvovo.R;

import rajawali.Object3D;
import rajawali.RajawaliFragment;
import rajawali.parser.LoaderVasc;
import rajawali.parser.ParsingException;

/**
 * Fragment used to display two or one 3D models side by side.
 *
 */
public class ModelFragment extends RajawaliFragment implements SensorEventListener {

	/**
	 * Tag to recognize this component in the logs.
	 */
	private final static String TAG = "ModelFragment";
	
	SensorManager mSensorManager;

	public static final int BOTH   = 0;
	public static final int LEFT   = 1;
	public static final int RIGHT  = 2;
	public static final int SINGLE = 3;
	
	public int state;
	String modelLeft;
	String modelRight;
	Object3D object1;
	Object3D object2;
	float leftWidth;
	float rightWidth;
	float leftHeight;
	float rightHeight;

	// Set on the main thread and polled on the render thread.
	volatile boolean obj1Ready = false;
	volatile boolean obj2Ready = false;

	float[] mArray;
	
	/**
	 * Bitmap containing the image of the left model
	 */
	public Bitmap leftBitmap;
	
	/**
	 * Bitmap containing the image of the right model
	 */
	public Bitmap rightBitmap;
	
	/**
	 * New instance of this fragment.
	 * 
	 * @param state The flag indicating wheather to show the left model, the right one or both.
	 * @param modelLeft The URI of the left model.
	 * @param modelRight The URI of the right model.
	 * @param leftWidth Width of the left model.
	 * @param rightWidth Width of the right model.
	 * @param leftHeight Height of the left model.
	 * @param rightHeight Height of the rigth model.
	 */
	public static ModelFragment newInstance(int state, String modelLeft, String modelRight, double leftWidth, double rightWidth, double leftHeight, double rightHeight)
	{
		// Arguments go into a Bundle so they are kept when the system recreates the fragment.
		ModelFragment m = new ModelFragment();
		Log.i(TAG, "modelLeft: " + modelLeft);
		Bundle args = new Bundle();
		args.putInt("state", state);
		args.putString("modelLeft", modelLeft);
		args.putString("modelRight", modelRight);
		args.putDouble("leftWidth", leftWidth);
		args.putDouble("rightWidth", rightWidth);
		args.putDouble("leftHeight", leftHeight);
		args.putDouble("rightHeight", rightHeight);
		m.setArguments(args);
		return m;
	}

	/**
	 * Renderer of this fragment.
	 */
	protected ModelRenderer mRenderer;
	
	/**
	 * Constructor
	 */
	public ModelFragment() {
		super();
	}

	/**
	 * Returns the left model, or null if it could not be loaded.
	 */
	public Object3D getObject1() {
		while(!obj1Ready) {};
		// Spins until onPostExecute sets obj1Ready; that callback runs on the main thread, so call
		// this only from another thread.
		return object1;
	}
	
	/**
	 * Returns the right model, or null if it could not be loaded.
	 */
	public Object3D getObject2() {
		while(!obj2Ready) {};
		// Same as getObject1, waiting on obj2Ready, which only a RIGHT or BOTH load sets.
		return object2;
	}
	
	/**
	 * Loads the 3D models.
	 */
	private void loadObjects() {
		
		profiler = new Profiler("ModelfragmentProfiler");

		state = getArguments().getInt("state");
		modelLeft = getArguments().getString("modelLeft");
		modelRight = getArguments().getString("modelRight");

		// Sizes are divided by ten; 150 becomes 15.0.
		leftWidth = (float) getArguments().getDouble("leftWidth") / 10;
		rightWidth = (float) getArguments().getDouble("rightWidth") / 10;
		leftHeight = (float) getArguments().getDouble("leftHeight") / 10;
		rightHeight = (float) getArguments().getDouble("rightHeight") / 10;
		
		Log.i(TAG, "LEFTHEIGHT: " + leftHeight); 
		Log.i(TAG, "RIGHTHEIGHT: " + rightHeight);

		if(state == BOTH) { // load both images
			// Both tasks run in parallel on the pool and may finish in either order; onPostExecute
			// picks the slot by model name.
			new ModelParseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, modelLeft);
			new ModelParseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, modelRight);	
		} else if(state == SINGLE) { // load single (left) object
			new ModelParseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, modelLeft);
		} else if(state == LEFT) { // load left object
			// Only the left model is loaded here, so missing right sizes derive from it: right
			// height 0 and left height 15 give right height 15 and width 9.
			rightHeight = (rightHeight == 0 ? leftHeight: rightHeight);
			rightWidth = (rightWidth == 0 ? rightHeight * .6f : rightWidth);
			new ModelParseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, modelLeft);			
		} else if(state == RIGHT) { // load right object
			// Mirror of the LEFT case: left height falls back to the right height, left width to
			// 0.6 of that height.
			leftHeight = (leftHeight == 0 ? rightHeight : leftHeight);
			leftWidth = (leftWidth == 0 ? leftHeight * .6f : leftWidth);
			new ModelParseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, modelRight);
		}
	}
	
	/**
	 * Sets the left bitmap.
	 * @param bitmap
	 */
	public void addLeftImage(Bitmap bitmap) {
		leftBitmap = bitmap;
	}
	
	/**
	 * Sets the right bitmap.
	 * @param bitmap
	 */
	public void addRightImage(Bitmap bitmap) {
		rightBitmap = bitmap;
		
	}

	/**
	 * Sets up the OpenGL canvas and the {@link ModelRenderer}.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mMultisamplingEnabled = true;
		super.onCreate(savedInstanceState);
		setGLBackgroundTransparent(true);

		mRenderer = new ModelRenderer(getActivity(), this);
				
		mRenderer.setSurfaceView(mSurfaceView);
		
		setRenderer(mRenderer);

		loadObjects();
		
		mGravity = new float[3]; // gravity estimate
		mArray = new float[3]; // accelerometer
		mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		// The gyroscope is requested here; onResume (outside touch mode) and the control receiver
		// register this same sensor again.
		mGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);		
		mSensorManager.registerListener(this, mGyroscope, SensorManager.SENSOR_DELAY_GAME);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mMessageReceiver, new IntentFilter("control"));
		// Must run before showControlUI, which reads windowSize to place the button.
		getWindowParams();
	}

	/**
	 * Unregisters the sensor for the gyroscope listener.
	 */
	public void releaseSensorListener() {
		mSensorManager.unregisterListener(this);
	}

	/**
	 * Creates the view hierarchy of this fragment.
	 * 
	 * @param inflater This fragment's inflater
	 * @param container Container that holds tha view.
	 * @param savedInstanceState Previously saved instance state, if any.
	 * @return The newly created view hierarchy.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayout = (FrameLayout) inflater.inflate(R.layout.fragment_3d, container,
				false);
		mLayout.addView(mSurfaceView);

		return mLayout;
	}

	/**
	 * Removes the OpenGL canvas.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.i("ModelFragment", "modelfragment ondestroyview");
		// Detaching lets a recreated view add the same surface again; a View that already has a
		// parent cannot be added to another.
		if (mLayout != null)
			mLayout.removeView(mSurfaceView);


	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (controlButton != null)
			windowManager.removeView(controlButton);
	}

	Profiler profiler;

	/**
	 * {@link AsyncTask} loading and parsing one model into an {@link Object3D}.
	 */	
	class ModelParseTask extends AsyncTask<String, Void, Object3D> {

		String model;

		@Override
		protected Object3D doInBackground(String... params) {
			model = params[0];
			LoaderVasc vascLoader;
			vascLoader = new LoaderVasc(getActivity(), Config.MODEL_URL, model);
			try {
				vascLoader.parse();
			} catch (ParsingException e) {
				e.printStackTrace();
				return null;
			}

			// A parse failure delivers null instead of a partial object; the ready flag is still
			// set, so the renderer stops waiting.
			return vascLoader.getParsedObject();

		}

		@Override
		protected void onPostExecute(Object3D object3D) {

			if(state == BOTH) {
				// In BOTH mode each task fills the slot whose name matches its own model; if both
				// names are equal, each task fills both slots.
				if (model.equals(modelLeft)) {
					object1 = object3D;
					obj1Ready = true;
				}
				if (model.equals(modelRight)) {
					object2 = object3D;
					obj2Ready = true;
				}
			} 
			if(state == LEFT || state == SINGLE) {
				object1 = object3D;
				obj1Ready = true;
			}
			if(state == RIGHT) {
				object2 = object3D;
				obj2Ready = true;
			}

			Log.i(TAG, "post execute");

		}
	}

	private final float ALPHA = 0.8f;
	private final int SENSITIVITY = 5;
	private Sensor mGyroscope;
	public boolean useTouch = false;
	float[] mGravity;

	SensorEventListener sensorEventListener = this;
	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
			// A jump of more than 9 on the x axis since the previous reading triggers a rotation.
			if(Math.abs(event.values[0] - mArray[0]) > 9f)
				mRenderer.rotate();
			// Readings that moved 0.1 or less on every axis leave the estimate and renderer
			// unchanged, but mArray still advances below.
			if (Math.abs(event.values[0] - mArray[0]) > 0.1f || Math.abs(event.values[1] - mArray[1]) > 0.1f || Math.abs(event.values[2] - mArray[2]) > 0.1f) {
				// Low-pass filter with ALPHA 0.8: from 0, a steady 9.8 reading gives 1.96, then
				// 3.53, moving toward 9.8.
				mGravity[0] = ALPHA * mGravity[0] + (1 - ALPHA) * event.values[0];
				mGravity[1] = ALPHA * mGravity[1] + (1 - ALPHA) * event.values[1];
				// X and Y are swapped on the way to the renderer, and the estimate is scaled by
				// SENSITIVITY: reading 2 with estimate 0.3 gives 2 - 1.5 = 0.5.
				mRenderer.setAccelerometerValues((event.values[1] - mGravity[1] * SENSITIVITY), (event.values[0] - mGravity[0] * SENSITIVITY), 0);
			}
			mArray[0] = event.values[0];
			mArray[1] = event.values[1];
			mArray[2] = event.values[2];
		}else if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE){
			// In portrait the first two axes are swapped before reaching the renderer.
			if(getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
				mRenderer.setGyroscopeValues(event.values[1], event.values[0], 0);
			else mRenderer.setGyroscopeValues(event.values[0], event.values[1], 0);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(this);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mMessageReceiver);
	}
	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mMessageReceiver, new IntentFilter("control"));
		if (!useTouch)
			mSensorManager.registerListener(this, mGyroscope, SensorManager.SENSOR_DELAY_FASTEST);
	}
	public ModelRenderer getmRenderer() {
		return mRenderer;
	}
	private WindowManager windowManager;
	private ImageView controlButton;	
	private WindowManager.LayoutParams params;
	private Point windowSize;
	public void showControlUI(){
		windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		controlButton = new ImageView(getActivity());
		controlButton.setImageResource(R.drawable.cam1);
		// A 120 by 120 pixel overlay window; TYPE_SYSTEM_ALERT requires the system alert window
		// permission, and FLAG_NOT_FOCUSABLE leaves key input with the activity.
		params = new WindowManager.LayoutParams(
				150 - 30,
				150 - 30,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = 10;
		// Places the button near the bottom left: on a 1920 pixel tall window its top is at 1740
		// and its 120 pixel height ends at 1860.
		params.y = windowSize.y - 180;

		controlButton.setOnTouchListener(new View.OnTouchListener() {
			private int initialX;
			private int initialY;
			private float initialTouchX;
			private float initialTouchY;
			private long startTouch;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					startTouch = System.currentTimeMillis();
					initialX = params.x;
					initialY = params.y;
					initialTouchX = event.getRawX();
					initialTouchY = event.getRawY();
					return true;
				case MotionEvent.ACTION_UP:
					// a short tap without movement toggles the controls
					if(System.currentTimeMillis()-startTouch < 300 && Math.abs(event.getRawX()-initialTouchX) < 10 && 
							Math.abs(event.getRawY() - initialTouchY) < 10)
						changeIcon();
					return true;
				case MotionEvent.ACTION_MOVE:
					// Offsets are measured from the position saved on ACTION_DOWN, not from the
					// previous move, so rounding does not accumulate.
					params.x = initialX
										+ (int) (event.getRawX() - initialTouchX);
					params.y = initialY
										+ (int) (event.getRawY() - initialTouchY);
					windowManager.updateViewLayout(controlButton, params);
					return true;
				default:
					return false;
				}
			}
		});	
		Log.i("LALA", "IUButtons x: " + windowSize.x + " y: " + windowSize.y);
		Log.i("LALA", "zoombutton width: " + controlButton.getMeasuredWidth() + " height: " + controlButton.getMeasuredHeight());
		windowManager.addView(controlButton, params);
	}
	private boolean selected = false;
	private void changeIcon() {
		if(selected) {
			controlButton.setImageResource(R.drawable.cam1);
			sendMessage(false);
		}
		else {
			controlButton.setImageResource(R.drawable.cam2);
			sendMessage(true);
		}
		// selected tracks the icon: true means cam2 is shown and touch controls were requested.
		selected = selected ? false : true;

	}
	private  void sendMessage(boolean useControls) {
		Intent intent = new Intent("control");
		// You can also include some extra data.
		intent.putExtra("useControls", useControls);
		// The broadcast stays in this process and reaches mMessageReceiver only while it is
		// registered.
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as false and switches back to gyroscope control.
			useTouch = intent.getBooleanExtra("useControls", false);
			if(useTouch) {
				// Sensor updates stop in touch mode so they do not steer the model as well.
				mSensorManager.unregisterListener(sensorEventListener);
				mRenderer.changeControls(ModelRenderer.ControlType.TOUCH);
			} else {
				mSensorManager.registerListener(sensorEventListener, mGyroscope, SensorManager.SENSOR_DELAY_FASTEST);
				mRenderer.changeControls(ModelRenderer.ControlType.GYROSCOPE);
			}
		}
	};
	public void getWindowParams() {
		windowSize = new Point();
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		display.getSize(windowSize);
	}

}
