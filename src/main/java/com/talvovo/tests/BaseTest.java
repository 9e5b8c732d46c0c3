/*
 * Shared base for the Robotium tests of the main activity. setUp launches the activity, records
 * the display size in pixels for the subclasses' drag gestures, and creates the Solo driver that
 * every helper uses, so the helpers work only after setUp. The helpers fill a product field and
 * may click a suggestion, sleep for fixed times, and poll the comparison progress bar until it is
 * hidden. goCompare chains these steps into a full comparison of two fixed phones.
 */
package com.talvovo.tests;

import android.graphics.Point;
import android.test.ActivityInstrumentationTestCase2;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.robotium.solo.Solo;
import com.talvovo.R;
import com.talvovo.activities.MainActivity;

public class BaseTest extends ActivityInstrumentationTestCase2<MainActivity> {

    protected Solo solo;
    protected int windowWidth;
    protected int windowHeight;

    protected static final int SEC = 1000;

    protected static final String TAG = "BaseTest";

    /**
     * Clears the field, focuses it with a click and types the query, then waits for clickText to
     * appear and clicks it; clickText may differ in case from text.
     */
    protected void putTextIntoViewWithClick(int viewId, String text, String clickText) {
        EditText v = (EditText) solo.getView(viewId);
        solo.clearEditText(v);
        solo.clickOnView(solo.getView(viewId));
        solo.enterText(v, text);
        waitAndClickText(clickText);
    }

    /**
     * Takes the same steps but chooses no suggestion; the one-second sleep gives any suggestion
     * list time to appear.
     */
    protected void putTextIntoViewWithoutClick(int viewId, String text) {
        EditText v = (EditText) solo.getView(viewId);
        solo.clearEditText(v);
        solo.clickOnView(solo.getView(viewId));
        solo.enterText(v, text);
        waitASec();
    }

    protected void waitAndClickText(String text) {
        solo.waitForText(text);
        solo.clickOnText(text);
    }

    public BaseTest() {
        super(MainActivity.class);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        Point p = new Point();

        // getSize fills the point with the display width and height in pixels.
        getActivity().getWindowManager().getDefaultDisplay().getSize(p);

        this.windowWidth = p.x;
        this.windowHeight = p.y;

        // Solo is built after getActivity so that it drives the activity already launched.
        this.solo = new Solo(getInstrumentation(), getActivity());
    }

    public void waitForComparison() {
        boolean viewsChanged = true;
        // Checks once per second and returns only after a check finds the bar not visible, so it
        // always sleeps at least one second and loops forever if the bar stays visible.
        while (viewsChanged) {

            if (solo.getView(R.id.comparisonProgressBar).getVisibility() == View.VISIBLE) {
                viewsChanged = true;
            } else {
                viewsChanged = false;
            }

            Log.i(TAG, "views " + (solo.getView(R.id.comparisonProgressBar).getVisibility() == View.VISIBLE));

            waitASec();
        }
    }

    public void showToast(final String message) {
        try {
            // A toast has to be shown on the UI thread; any failure is printed and swallowed so
            // the test carries on.
            runTestOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    //SUBROUTINES
    //wait half a second
    protected void waitHalfASec() {
        solo.sleep(500);
    }

    //wait a second
    protected void waitASec() {
        solo.sleep(1000);
    }

    //wait three seconds
    protected void waitThreeSec() {
        solo.sleep(3000);
    }

    protected void wait(int millis){
        solo.sleep(millis);
    }

    protected void goCompare() {
        waitASec();
        putTextIntoViewWithClick(R.id.product1, "htc one s", "HTC One S");
        waitASec();
        putTextIntoViewWithClick(R.id.product2, "google nexus 4", "Google Nexus 4");
        waitASec();
        solo.clickOnView(solo.getView(R.id.compareButton));
        waitForComparison();
    }

}
