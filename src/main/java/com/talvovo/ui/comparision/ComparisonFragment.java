/*
 * Fetches one comparison of two rivals as JSON from the URL in the fragment arguments, then builds
 * a horizontally scrolling screen with a reasons list for each rival on the outer sides and the
 * two rival images between them. Control runs from onActivityCreated through
 * requestAndRenderComparision to renderComparison. That method sizes and places the images, fills
 * the headers and lists, and starts two image downloads that report back through update. On first
 * load, the scroll view is set up, centred on the images and revealed only after both bitmaps have
 * arrived. The activity field is shared by every step and is nulled in onDestroy, so the
 * asynchronous callbacks check it before touching views.
 */
package com.talvovo.ui.comparision;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvovo.Animations;
import com.talvovo.Config;
import com.talvovo.Profiler;
import com.talvovo.R;
import com.talvovo.SystemMessages;
import com.talvovo.activities.MainActivity;
import com.talvovo.downloader.ImageDownloader;
import com.talvovo.fedex.FacebookAuth;
import com.talvovo.models.comparison.Comparison;
import com.talvovo.models.comparison.Picture;
import com.talvovo.models.comparison.Rival;
import com.talvovo.ui.comparision.pull_list.ReasonArrayAdapter;
import com.talvovo.ui.comparision.pull_list.ReasonForm;
import com.talvovo.ui.comparision.pull_list.ReasonListView;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ComparisonFragment extends Fragment implements Observer {

    private MainActivity activity;
    private HorizontalSnapView scrollView;
    private Point windowSize;
    private Comparison comparison;
    private LinearLayout actionBarContainer;
    private ImageView imageViewLeft;
    private ImageView imageViewRight;
    /**
     * Widths in pixels read from dimension resources; listWidth and imageMargin feed the total
     * content width and the centre point in adjustScrollPosition.
     */
    private float listWidth;
    private float imageMargin;
    /**
     * Right margin of the last image adjusted; the right image is adjusted second, so its value is
     * the one used, and it is counted twice in the total width.
     */
    private float imageRightMargin;
    private static final String TAG = "ComparisonFragment";
    /**
     * Counts bitmaps delivered to update; the scroll setup runs when the count reaches 2.
     */
    private int loadedImages=0;
    /**
     * Set once both images are in, so a later renderComparison can redo the scroll setup directly.
     */
    private boolean imagesAreLoaded;
    private float density;

    /**
     * Views are looked up on the activity, so the layout holding them must already be attached.
     * The back button stays disabled until showViews enables it after the images appear.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (MainActivity) getActivity();
        scrollView = (HorizontalSnapView) activity.findViewById(R.id.rivalImages);
        imageViewLeft = (ImageView) activity.findViewById(R.id.rivalImage1);
        imageViewRight = (ImageView) activity.findViewById(R.id.rivalImage2);
        imagesAreLoaded = false;
        setActionBarInvisible();

        setHardwareBackButtonEnabled(false);
        requestAndRenderComparision(true, true);
    }

    /**
     * Returns without a request when the arguments hold no url. Double quotes are stripped from
     * the URL before it is loaded with the Facebook session cookie, and the reply is parsed into a
     * Comparison on Ion's callback. Both flags pass through unchanged to renderComparison.
     */
    public void requestAndRenderComparision(final boolean renderImage, final boolean renderListViews){
        final Profiler profiler = new Profiler("comparison request and parsing");
        String comparisonURL= getArguments().getString("url");
        if (comparisonURL == null) {
            return;
        }
        comparisonURL=comparisonURL.replaceAll("\"", "");
        Ion.with(getActivity())
                .load(comparisonURL)
                .setHeader("Cookie", FacebookAuth.getInstance().getSessionCookie())
                .as(new TypeToken<Comparison>(){})
                .setCallback(new FutureCallback<Comparison>() {
                    @Override
                    public void onCompleted(Exception e, Comparison result) {
                        // A reply after onDestroy has cleared activity finds no screen to fill.
                        if (activity == null) {
                            return;
                        }
                        // A failed request or parse shows the no-internet message and leaves the
                        // screen.
                        if(e!=null) {
                            e.printStackTrace();
                            SystemMessages.showToast(activity,R.string.noInternet);
                            activity.goHome();
                        } else {
                            // Each rival is linked to the other before anything is rendered.
                            result.getRival1().setAdversary(result.getRival2());
                            result.getRival2().setAdversary(result.getRival1());
                            // The country code from the reply is stored globally in Config.
                            Config.countryCode = result.getCountryCode();
                            Log.i(TAG,"countrycode: "+Config.getCountryCode());
                            profiler.stop();
                            comparison = result;
                            final String comparisonUrl = comparison.getUrl();
                            // The share button shares the URL reported by the comparison itself,
                            // not the URL that was requested.
                            ImageButton shareButton = (ImageButton) activity.findViewById(R.id.shareButton);
                            shareButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.share(comparisonUrl);
                                }
                            });
                            renderComparison(renderImage,renderListViews);
                        }
                    }
                });
    }

    /**
     * The first render creates the adapters and header forms; later renders keep the adapters and
     * only swap in the new reasons.
     */
    private void renderListViews(boolean renderListViews) {
        if(renderListViews){
            loadListViews();
        }else{
            updateListViews();
        }
    }

    /**
     * Logs a PossibleBug analytics event even when the activity is gone, but shows the error and
     * goes home only while the activity is still set.
     */
    private void goHomeWithReport() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("exception", "unknown exception occured");
        FlurryAgent.logEvent("PossibleBug", params);
        if(activity!=null) {
            SystemMessages.showToast(activity,R.string.unknownError);
            activity.goHome();
        }
    }

    /**
     * Order matters here. setCompetitors gives each picture its default height and its LEFT or
     * RIGHT position, and getWindowParams must precede getImagesSize, which reads windowSize.y.
     * Image sizes must also be computed before adjustImageViews reads them. Any exception thrown
     * along the way sends the user home with a report.
     */
    public void renderComparison(boolean renderImage, boolean renderListViews) {
        try {
            setListWidthAndImageMargin();
            setCompetitors();
            setHeaders();
            getWindowParams();
            getImagesSize();
            adjustImageViews();
            logRivalAnalytics();
            renderListViews(renderListViews);
            if (renderImage) {
                try {
                    // Each downloader calls update with its bitmap; the Position set in
                    // setCompetitors tells update which view receives it.
                    new ImageDownloader(comparison.getRival1().getPicture()).addObserver(this);
                    new ImageDownloader(comparison.getRival2().getPicture()).addObserver(this);
                } catch (NullPointerException e) {
                    goHomeWithReport();
                }
            }
            // On a refresh after both images were already shown, the scroll view is recomputed
            // right here, since loadedImages is already past the value that triggers it in update.
            if (imagesAreLoaded && (renderImage ||renderListViews)){
                adjustScrollPosition();
            }
        } catch (Exception e) {
                goHomeWithReport();
        }
    }

    public Comparison getComparison() {
        return comparison;
    }

    public void setActionBarInvisible(){
        actionBarContainer = (LinearLayout) activity.findViewById(R.id.actionBarContainer);
        actionBarContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * windowSize holds the display size in pixels (x is width, y is height); density is the
     * display scale factor that is later passed to the scroll view.
     */
    private void getWindowParams(){
        windowSize = new Point();
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getSize(windowSize);
        display.getMetrics(metrics);
        density = metrics.density;
    }

    /**
     * Sizes both pictures together against the screen height and the configured maximum image
     * width; adjustImageView reads the results back through getSize.
     */
    private void getImagesSize(){
        new ImagesSizeOptimizer().adjust(
                windowSize.y,
                comparison.getRival1().getPicture(),
                comparison.getRival2().getPicture(),Config.getMaxRivalImageWidth(activity));
    }

    /**
     * Puts a rival's name and pro-head text into the two given text views.
     */
    private void setRivalHeader(Rival rival, int textViewResourceId, int reasonActionId) {
        TextView textView = (TextView) activity.findViewById(textViewResourceId);
        TextView reasonCountTextView = (TextView) activity.findViewById(reasonActionId);
        textView.setText(rival.getName());
        reasonCountTextView.setText(rival.getProHead());
    }

    private void setHeaders() {
        setRivalHeader(comparison.getRival1(), R.id.largeRivalText1, R.id.leftRivalReasonCount);
        setRivalHeader(comparison.getRival2(), R.id.largeRivalText2, R.id.rightRivalReasonCount);
    }

    /**
     * The adapter is rebuilt on every call with the rival, the row layout and the comparison's
     * user.
     */
    private  void  setListView(ReasonListView listView, Rival rival, int rowId){
        // The add-reason form heads the list once and posts to this list.
        if (listView.getHeaderViewsCount() == 0) {
            View form = activity.getLayoutInflater().inflate(R.layout.add_reason, listView, false);
            ((ReasonForm) form.findViewById(R.id.newReasonForm)).setListView(listView.getId());
            listView.addHeaderView(form);
        }
        listView.setAdapter(new ReasonArrayAdapter(activity, rowId, rival, comparison.getUser()));
    }

    /**
     * Fullscreen pictures get a width of 70% of their height and no right margin; for example, a
     * height of 1000 gives a width of 700. Other pictures use their computed size plus the
     * rival_image_margin dimension as right margin. requestLayout makes the new params take
     * effect.
     */
    private void adjustImageView(ImageView imageView, Picture picture){
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        if (picture.isFullscreen()){
            layoutParams.width = (int) (picture.getSize().y*0.7f);
            layoutParams.height = picture.getSize().y;
            layoutParams.rightMargin = 0;
            imageRightMargin = 0;
        } else {
            layoutParams.width = picture.getSize().x;
            layoutParams.height = picture.getSize().y;
            layoutParams.rightMargin =(int) getResources().getDimension(R.dimen.rival_image_margin);
            imageRightMargin = (int) getResources().getDimension(R.dimen.rival_image_margin);
        }

        imageView.requestLayout();
    }

    private void adjustImageViews(){
        adjustImageView(imageViewLeft, comparison.getRival1().getPicture());
        adjustImageView(imageViewRight, comparison.getRival2().getPicture());
    }

    /**
     * Sends both rival names as the Rivals analytics event.
     */
    private void logRivalAnalytics() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Rival1", comparison.getRival1().getName());
        params.put("Rival2", comparison.getRival2().getName());
        FlurryAgent.logEvent("Rivals", params);
        FlurryAgent.endTimedEvent("Rivals");
    }

    private void loadListViews(){
        setListView((ReasonListView) activity.findViewById(R.id.leftReasonsListView), comparison.getRival1(), R.layout.reason_list_row_left);
        setListView((ReasonListView) activity.findViewById(R.id.rightReasonsListView), comparison.getRival2(), R.layout.reason_list_row_right);
    }

    /**
     * Reuses the existing adapters, so loadListViews must have run before; notifyDataSetChanged
     * redraws the rows with the new reasons.
     */
    private void updateListViews(){
        ReasonListView listView1 = (ReasonListView) activity.findViewById(R.id.leftReasonsListView);
        ReasonListView listView2 = (ReasonListView) activity.findViewById(R.id.rightReasonsListView);
        listView1.getAdapter().setReasons(comparison.getRival1().getReasons());
        listView1.getAdapter().notifyDataSetChanged();
        listView2.getAdapter().setReasons(comparison.getRival2().getReasons());
        listView2.getAdapter().notifyDataSetChanged();

    }
    /**
     * Both pictures share the rival_image_height dimension as their default height, and the
     * positions set here are what update uses to route each bitmap.
     */
    private void setCompetitors() {
        int defaultImageHeight = getResources().getDimensionPixelSize(R.dimen.rival_image_height);
        comparison.getRival1().getPicture().setDefaultImageHeight(defaultImageHeight);
        comparison.getRival2().getPicture().setDefaultImageHeight(defaultImageHeight);
        comparison.getRival1().getPicture().setPosition(Picture.Position.LEFT);
        comparison.getRival2().getPicture().setPosition(Picture.Position.RIGHT);
    }

    public void hideProgressBar(){
        ((ProgressBar) activity.findViewById(R.id.comparisonProgressBar)).setVisibility(View.GONE);
    }

    public void showProgressBar(){
        ((ProgressBar) activity.findViewById(R.id.comparisonProgressBar)).setVisibility(View.VISIBLE);
    }

    /**
     * actionBarContainer is set by setActionBarInvisible, which onActivityCreated calls first.
     */
    private void startAnimations(){
        scrollView.startAnimation(Animations.getInstance().scrollViewAnimation());
        actionBarContainer.startAnimation(Animations.getInstance().actionbarAnimation());
    }

    /**
     * Hides the spinner, animates the images and bar into view, and re-enables the back button.
     */
    public void showViews(){
        this.hideProgressBar();
        this.startAnimations();
        this.setHardwareBackButtonEnabled(true);
    }

    private void setListWidthAndImageMargin(){
        listWidth = getResources().getDimension(R.dimen.list_width);
        imageMargin = getResources().getDimension(R.dimen.image_margin);
    }

    /**
     * The touch listener returns false, so every event still reaches the view's own onTouchEvent
     * snapping logic.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void adjustScrollPosition(){
        final HorizontalSnapView scrollView = (HorizontalSnapView) activity.findViewById(R.id.rivalImages);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        // Layout params are final only after the layout pass, so measure and scroll afterwards
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                int imageWidth1 = imageViewLeft.getLayoutParams().width;
                int imageWidth2 = imageViewRight.getLayoutParams().width;
                scrollView.initState();

                // The content width is both lists, both images and twice each margin. With
                // listWidth 300, imageMargin 10, imageRightMargin 20 and images 400 and 380 wide,
                // that is 300+300+400+380+20+40 = 1440.
                scrollView.setTotalWidth((int) (listWidth+listWidth +
                        imageWidth1 + imageWidth2 + 2 * imageMargin+ 2*imageRightMargin));
                scrollView.setScreenWidth(windowSize.x);
                scrollView.setImageWidth(imageWidth1,imageWidth2);
                scrollView.setDensity(density);

                // The centre is the right edge of the left image in content coordinates. Scrolling
                // to centre minus half the screen puts that edge mid-screen: with 300+10+400 = 710
                // on a 720 px screen, scrollX becomes 350.
                scrollView.setCenter(
                        (int) (listWidth + imageMargin + imageWidth1)
                );

                scrollView.scrollTo((int) (listWidth + imageMargin + imageWidth1 - windowSize.x/2),0);
                Log.i(TAG,"screenwidth: "+windowSize.x +
                        " listwidth: " + listWidth +
                        " imageMargin: " + imageMargin +
                        " image1width: " + imageWidth1
                );
            }
        });
        // Runs immediately, before the posted measurement executes.
        showViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_comparison, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Clears comparison and recycles the bitmaps in both image views. It then nulls activity so
     * late network or download callbacks return early, and finally requests garbage collection and
     * empties the image loader's memory cache if that loader was initialised.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        comparison = null;
        if (imageViewLeft != null) {
            Drawable imageViewLeftDrawable = imageViewLeft.getDrawable();
            if (imageViewLeftDrawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) imageViewLeftDrawable;
                if(bitmapDrawable.getBitmap() != null) {
                    bitmapDrawable.getBitmap().recycle();
                }
            }
        }

        if (imageViewRight != null) {
            Drawable imageViewRightDrawable = imageViewRight.getDrawable();
            if (imageViewRightDrawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) imageViewRightDrawable;
                if(bitmapDrawable.getBitmap() != null) {
                    bitmapDrawable.getBitmap().recycle();
                }
            }
        }
        activity=null;
        System.gc();
        if(ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
        }
    }

    /**
     * Delegates to MainActivity, so activity must still be set.
     */
    private void setHardwareBackButtonEnabled(boolean state){
        activity.setBackButtonEnabled(state);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Receives one bitmap per ImageDownloader; a null result is reported and sends the user home.
     * The picture's Position picks the view, and the second delivery marks the images as loaded
     * and sets up scrolling.
     */
    @Override
    public void update(Observable observable, Object o) {
        if(o==null){
            goHomeWithReport();
            return;
        }
        // A download that ends after onDestroy has cleared activity has no screen to show on.
        if (activity == null) {
            return;
        }
        ImageDownloader imageDownloader = (ImageDownloader) observable;
        Bitmap bitmap1 = (Bitmap) o;
        if (imageDownloader.getPicture().getPosition().equals(Picture.Position.LEFT)) {
            imageViewLeft.setImageBitmap(bitmap1);
        } else {
            imageViewRight.setImageBitmap(bitmap1);
        }
        loadedImages++;
        if(loadedImages==2) {
            imagesAreLoaded = true;
            adjustScrollPosition();
        }
    }

}
