/*
 * Exercises the reason lists shown after a comparison: scrolling them, adding a reason, deleting
 * it and voting on it. Each test first runs goCompare, swipes to the right side and works on the
 * right reasons list. The tests find a row by looking for a TextView whose text matches a reason
 * title and taking its parent layout. Expected titles are read from the list adapter, so the
 * assertions compare what is on screen with the adapter data. testXDeleteReason only finds its row
 * if a reason titled TESTINPUT was added before, as testWAddReason does.
 */
package com.talvovo.tests;

import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.robotium.solo.Solo;
import com.talvovo.R;
import com.talvovo.models.comparison.Reason;
import com.talvovo.ui.comparision.pull_list.ReasonForm;
import com.talvovo.ui.comparision.pull_list.ReasonListView;

import java.util.ArrayList;

public class ListViewTest extends BaseTest {


    private final static String VOTETEXT = "Has stereo speakers";
    private final static String TESTINPUT = "Testframeworktest3";

    /**
     * Any value other than exactly "left", including "Left", selects the right list; callers call
     * get(0) on the result, which throws if the list is empty.
     */
    public ArrayList<Reason> getReasons(String side) {
        ReasonListView RliV;
        if (side.equals("left"))
            RliV = (ReasonListView) solo.getView(R.id.leftReasonsListView);
        else
            RliV = (ReasonListView) solo.getView(R.id.rightReasonsListView);

        return RliV.getAdapter().getReasons();
    }

    private int getReasonFormHeight() {
        ReasonForm e = ((ReasonForm) solo.getView(R.id.newReasonForm));
        // measure(0, 0) passes unspecified measure specs, so the height is the form's natural
        // height whatever its parent allows.
        e.measure(0, 0);
        return e.getMeasuredHeight();
    }

    public void testListView() {
        goCompare();
        solo.clickOnView(solo.getView(R.id.rivalImages));
        solo.scrollToSide(Solo.RIGHT);

        waitASec();

        solo.clickOnView(solo.getView(R.id.rightReasonsListView));
        // Drags straight down at three quarters of the screen width, starting at mid-height and
        // moving one form height; for example, a 1080x1920 screen and a 300 px form give a drag
        // from (810, 960) to (810, 1260) in 50 steps.
        solo.drag(3*(windowWidth)/4, 3*(windowWidth)/4, windowHeight/2, windowHeight/2 + getReasonFormHeight(), 50);
        wait(500);

        ReasonListView rlv = (ReasonListView) solo.getView(R.id.rightReasonsListView);

        wait(500);
        //if there is nothing at the end of the list, the listView won't be able to scroll to it
        //this happens when reason form is in use and active
        solo.clickOnView(solo.getView(R.id.rightReasonsListView));
        // Pulls down by two form heights this time.
        solo.drag(3 * (windowWidth) / 4, 3 * (windowWidth) / 4, windowHeight / 2, windowHeight / 2 + getReasonFormHeight() * 2, 50);


        wait(500);

        ArrayList<Reason> reas = getReasons("right");
        // waitForText scrolls while it searches, so finding both the first and the last title
        // shows that the list can reach both of its ends.
        assertTrue(solo.waitForText(reas.get(0).getTitle()));
        showToast("First item has been found");

        wait(500);

        assertTrue(solo.waitForText(reas.get(reas.size()-1).getTitle()));
        showToast("Last item has been found");

        wait(500);

        solo.clickOnView(solo.getView(R.id.rightReasonsListView));
        solo.scrollToTop();

        wait(500);

        // Cancels the new-reason form inside the right list, then checks again that both ends can
        // still be reached without it.
        solo.clickOnView(solo.getView(R.id.rightReasonsListView).findViewById(R.id.cancel_button));

        wait(500);

        solo.clickOnView(solo.getView(R.id.rightReasonsListView));
        solo.scrollToTop();

        assertTrue(solo.waitForText(reas.get(0).getTitle()));
        showToast("First item has been found");

        wait(500);

        assertTrue(solo.waitForText(reas.get(reas.size()-1).getTitle()));
        showToast("Last item has been found");

        waitASec();
    }

/* TESTS ADD REASON TO THE LIST VIEW AND DELETES IT */

    public void testWAddReason() {

        goCompare();

        solo.clickOnView(solo.getView(R.id.rivalImages));
        solo.scrollToSide(Solo.RIGHT);

        // Right after this pull of two form heights the form's title field is looked up inside the
        // list, so the gesture has to leave that field in the list.
        solo.drag(3 * (windowWidth) / 4, 3 * (windowWidth) / 4, windowHeight / 2, windowHeight / 2 + getReasonFormHeight() * 2, 50);

        EditText newReasonTitle = (EditText) solo.getView(R.id.rightReasonsListView).findViewById(R.id.reasonTitleEdit);

        solo.enterText(newReasonTitle, TESTINPUT);

        waitASec();

        solo.clickOnView(solo.getView(R.id.rightReasonsListView).findViewById(R.id.submit_button));

        waitASec();

        //CLICK INTO DIALOG
        String submittext = getActivity().getResources().getText(R.string.submitButton).toString();
        solo.clickOnText(submittext);

        waitThreeSec();
    }

    public void testXDeleteReason(){
        goCompare();
        solo.scrollToSide(Solo.RIGHT);
        solo.waitForText(TESTINPUT);
        // getListItemView returns null when no TextView shows TESTINPUT, and this lookup then
        // throws a NullPointerException.
        TextView e = (TextView) getListItemView(TESTINPUT).findViewById(R.id.deleteButton);
        solo.clickOnView(e);
        // Waits for the localized delete prompt before it confirms with the localized yes label.
        solo.waitForText(solo.getCurrentActivity().getString(R.string.deleteReasonDialog));
        waitASec();

        //CLICK INTO DIALOG
        solo.clickOnText(solo.getCurrentActivity().getString(R.string.yes));

        waitASec();
    }

    //Votes on the first reason one way and back again, comparing the vote counter each time

    public void testVoteReason(){
        goCompare();
        solo.scrollToSide(Solo.RIGHT);

        ArrayList<Reason> reas = getReasons("right");
        String searchtext = reas.get(0).getTitle();
        solo.waitForText(searchtext);

        RelativeLayout reasonTextView = getListItemView(searchtext);

        TextView voteCounter = (TextView) reasonTextView.findViewById(R.id.rowVotes);
        ImageButton voteUp = (ImageButton) reasonTextView.findViewById(R.id.voteUpButton);
        ImageButton voteDown = (ImageButton) reasonTextView.findViewById(R.id.voteDownButton);

        // The counter text has to parse as an int, or parseInt throws NumberFormatException.
        int voteCounts = Integer.parseInt(voteCounter.getText().toString());

        //vote if it's possible one way or the other
        if(voteUp.getVisibility()==View.VISIBLE){

            solo.clickOnView(voteUp);
            waitForVote(voteUp);

            assertEquals(Integer.parseInt(voteCounter.getText().toString()), voteCounts+1);

            solo.clickOnView(voteDown);
            waitForVote(voteDown);

            assertEquals(Integer.parseInt(voteCounter.getText().toString()), voteCounts);

        } else {

            solo.clickOnView(voteDown);
            waitForVote(voteDown);

            assertEquals(Integer.parseInt(voteCounter.getText().toString()), voteCounts-1);

            solo.clickOnView(voteUp);
            waitForVote(voteUp);

            assertEquals(Integer.parseInt(voteCounter.getText().toString()), voteCounts);
        }

    }

    /**  SUBROUTINES  **/

    private void waitForVote(View view){
        // Polls each second until the clicked button becomes INVISIBLE; it always sleeps at least
        // once and never returns while the button stays visible or becomes GONE.
        boolean viewsChanged = true;
        while(viewsChanged) {
            Log.i(TAG, "wait for voting");

            if(view.getVisibility()==View.INVISIBLE){
                viewsChanged = false;
            }
            waitASec();
        }
    }

    private RelativeLayout getListItemView(String viewText){
        // Returns the parent of the first TextView whose whole text equals viewText, or null if no
        // TextView matches; a parent that is not a RelativeLayout causes a ClassCastException.
        for (View view1 : solo.getViews()){
            if(view1 instanceof TextView && (((TextView) view1).getText().toString().equals(viewText))){
                return (RelativeLayout) view1.getParent();
            }
        }
        return null;
    }
}
