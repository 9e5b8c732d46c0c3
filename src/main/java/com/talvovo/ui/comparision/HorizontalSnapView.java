/*
 * A horizontal scroll view that, when the finger is released, snaps to one of three resting
 * places: the left list, the two images in the middle, or the right list. After layout,
 * ComparisonFragment feeds it the content width, screen width, image widths, density and centre
 * point. onTouchEvent then uses these values, together with a threshold set by initState, to
 * choose the snap target, which it tracks in status. A downward swipe that starts over the images
 * sends the app home, and leaving or returning to the centre sends a local "fade" broadcast.
 */
package com.talvovo.ui.comparision;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.flurry.android.FlurryAgent;
import com.talvovo.R;
import com.talvovo.activities.MainActivity;

import java.util.HashMap;
import java.util.Map;

public class HorizontalSnapView extends HorizontalScrollView  {
    private int screenWidth;
    private Status status=Status.CENTER;
    private  int totalWidth;
    private int center;
    private MainActivity activity;
    /**
     * Static, so every instance shares the threshold last set by initState.
     */
    private static int threshold;
    private static final String TAG = "HorizontalSnapView";
    private float startY=0;
    private float startX=0;
    /**
     * Created by setDensity and used on every move event, so setDensity must run before the first
     * drag.
     */
    private UpScroller upScroller;
    /**
     * True from touch-down until the gesture drifts more than 20 px sideways or has already
     * triggered going home.
     */
    private boolean swipeDown;
    private int leftImageWidth;
    private int rightImageWidth;

    public HorizontalSnapView(Context context) {
        super(context);
        init(context);
    }

    public HorizontalSnapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HorizontalSnapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setTotalWidth(int pixels){
        this.totalWidth = pixels;
    }

    public void setCenter(int pixels){
        this.center = pixels;
    }

    public void setScreenWidth(int pixels){
        this.screenWidth = pixels;
    }

    /**
     * The vertical distance is 40 density-independent pixels rounded up, e.g. 80 px at density 2
     * and 60 px at density 1.5.
     */
    public  void  setDensity(float density){
        this.upScroller = new UpScroller((int) Math.ceil(density*40));
    }

    /**
     * The context must be a MainActivity, since it is cast here and later used for resources and
     * for going home.
     */
    private void init(Context context){
        activity = (MainActivity) context;
        initState();
    }

    /**
     * Resets to the centre state. The threshold is one seventh of the screen width, so a 720 px
     * wide screen gives 102; with 0 in landscape, any offset from a resting place moves to
     * another.
     */
    public void initState(){
        this.status=Status.CENTER;
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        int minDisplayParam = displayMetrics.widthPixels;
        int maxDisplayParam = displayMetrics.heightPixels;
        // Snapping threshold only applies in portrait orientation
        if(maxDisplayParam>minDisplayParam){
            threshold = minDisplayParam/7;
        } else {
            threshold = 0;
        }
    }

    public void setImageWidth(int width1, int width2){
        this.leftImageWidth = width1;
        this.rightImageWidth = width2;
    }

    /**
     * x is the touch-down position relative to the view. At LEFT the list covers the first
     * listWidth pixels, and at RIGHT the last listWidth, so anything beyond is image area. At
     * CENTER the images straddle the screen middle, from half the screen minus the left image and
     * margin to half the screen plus the right image and margin.
     */
    private boolean isOverImages(float x){
        float listWidth = activity.getResources().getDimension(R.dimen.list_width);
        float imageMargin = activity.getResources().getDimension(R.dimen.image_margin);
        Log.i(TAG,"listwidth: " + listWidth);
        Log.i(TAG,"totalwidth: " + screenWidth);
        Log.i(TAG,"x: " + x);
        switch (status) {
            case LEFT:
                if(x > listWidth){
                    return true;
                }
                break;
            case CENTER:
                if(x > (screenWidth/2 - leftImageWidth - imageMargin ) && x < (screenWidth/2 + rightImageWidth + imageMargin)){
                    return true;
                }
                break;
            case RIGHT:
                if(x <  screenWidth - listWidth  ){
                    return true;
                }
                break;
        }
        return false;
    }

    private void logGoBackAnalytics() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", "swipe");
        FlurryAgent.logEvent("went_back", params);
        FlurryAgent.endTimedEvent("went_back");
    }

    private void logSwipeAnalytics(String type) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", type);
        FlurryAgent.logEvent("swiped", params);
        FlurryAgent.endTimedEvent("swiped");
    }

    /**
     * Swipe-home detection runs before the superclass scrolls, and the snap is issued after it, so
     * the snap is the last scroll requested on release.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(ev.getAction()==MotionEvent.ACTION_DOWN){
            startY = ev.getY();
            startX = ev.getX();
            swipeDown = true;
        }
        // A vertical swipe starting over the images navigates back home
        if (ev.getAction()==MotionEvent.ACTION_MOVE) {
            float y = ev.getY();
            float diffY = y - startY;
            if(Math.abs(ev.getX()-startX)>20){
                swipeDown = false;
            }
            // diffY grows as the finger moves down, so only a downward drag longer than the
            // UpScroller distance counts.
            if (upScroller.shouldScrollUp(diffY) && swipeDown && isOverImages(startX)){
                // Once per gesture: the next moves of the same swipe go home no more.
                swipeDown = false;
                logGoBackAnalytics();
                activity.goHome();
            }
        }
        boolean ret = super.onTouchEvent(ev);
        // On release, snap to the left list, the images in the center or the right list
        if (ev.getAction()==MotionEvent.ACTION_UP) {
            switch (status){
                // The screen middle in content coordinates is getScrollX() + screenWidth/2. With
                // center 710, a 720 px screen and threshold 102, releasing at scrollX 460 puts the
                // middle 110 px right of center, so the view snaps right; at 400 the offset is 50
                // and it returns to center. Reaching either end of the content also snaps to that
                // side.
                case CENTER: {
                    if(getScrollX() + screenWidth/2 - center > threshold || getScrollX() + screenWidth >= totalWidth) {
                        // Scrolling to totalWidth is clamped by the scroll view to its rightmost
                        // position.
                        this.smoothScrollTo(totalWidth,0);
                        status=Status.RIGHT;
                        controlFadeOut();
                        logSwipeAnalytics("to_right");
                        break;
                    } else{
                        if(center - (getScrollX() + screenWidth/2) > threshold || getScrollX() == 0) {
                                this.smoothScrollTo(0,0);
                                status=Status.LEFT;
                                controlFadeOut();
                                logSwipeAnalytics("to_left");
                                break;
                        } else{
                            this.smoothScrollTo(center - screenWidth/2,0);
                            break;
                        }
                    }
                }
                // From the right list, moving more than the threshold away from the right end, or
                // landing within the threshold of the centre, returns to the images; otherwise the
                // view springs back to the right end.
                case RIGHT: {
                    if(totalWidth - (getScrollX() + screenWidth) > threshold || Math.abs(getScrollX() + screenWidth/2 - center)<threshold){
                        this.smoothScrollTo(center - screenWidth/2,0);
                        status = Status.CENTER;
                        controlFadeIn();
                        logSwipeAnalytics("to_center");
                        break;
                    } else {
                        this.smoothScrollTo(totalWidth,0);
                        break;
                    }
                }
                // The same rule mirrored: scrollX past the threshold from the left end, or a
                // middle near the centre, returns to the images.
                case LEFT: {
                    if(getScrollX() > threshold || Math.abs(getScrollX() +screenWidth/2 - center)<threshold){
                        this.smoothScrollTo(center - screenWidth/2,0);
                        status = Status.CENTER;
                        controlFadeIn();
                        logSwipeAnalytics("to_center");
                        break;
                    } else {
                        this.smoothScrollTo(0,0);
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Broadcasts "fade" with fadeIn true on return to the centre; controlFadeOut sends false when
     * the view leaves it.
     */
    private void controlFadeIn(){
        Intent intent = new Intent("fade");
        intent.putExtra("fadeIn", true);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private void controlFadeOut(){
        Intent intent = new Intent("fade");
        intent.putExtra("fadeIn", false);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private enum Status{
        LEFT, CENTER, RIGHT
    }

    /**
     * Decides whether a vertical drag is long enough; it is true only when the distance exceeds
     * the pixel count, so an exact match does not count.
     */
    class UpScroller {
        private int pixels;
        UpScroller(int pixels) {
            this.pixels = pixels;
        }

        boolean shouldScrollUp(float scrollY){
            return scrollY > pixels;
        }
    }



}
