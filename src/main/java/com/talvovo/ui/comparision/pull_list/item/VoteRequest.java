/*
 * Handles the vote buttons and vote count of one reason row. A click records the direction,
 * disables that button and calls sendRequest. sendRequest first opens the Facebook session. Only
 * in the session callback does it apply a ±1 to the count and POST the vote. The reply reaches
 * handleResponse, which stores the server's count, updates the user's own vote, and then either
 * reloads the whole list or redraws the buttons. initViews must run before setListeners or any
 * request, because every other method uses the three view fields.
 */
package com.talvovo.ui.comparision.pull_list.item;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.talvovo.Config;
import com.talvovo.R;
import com.talvovo.fedex.FacebookAuth;
import com.talvovo.ui.comparision.ComparisonFragment;
import com.talvovo.ui.comparision.pull_list.ReasonArrayAdapter;

public class VoteRequest extends ReasonRequest<String> {
    private static final String TAG = "VoteRequest";
    /**
     * Login state taken from the session callback in sendRequest; handleResponse reads it later to
     * choose between a full list reload and a local button update.
     */
    private int state;
    public TextView votesTextView;
    public ImageButton voteUpButton;
    public ImageButton voteDownButton;
    /**
     * Either "up" or "down", set by sendRequest(String) before the request starts, because both
     * the optimistic count change and the JSON body read it.
     */
    public String direction;


    public VoteRequest(Context activity) {
        super(activity);
    }

    public void initViews(View mainView){
        votesTextView = (TextView) mainView.findViewById(R.id.rowVotes);
        voteUpButton = (ImageButton) mainView.findViewById(R.id.voteUpButton);
        voteDownButton = (ImageButton) mainView.findViewById(R.id.voteDownButton);
    }

    public View.OnClickListener onVoteUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendRequest("up");
            // The clicked button stays unclickable until a reply, an error or a cancelled login
            // re-enables both buttons, so repeated taps do not send duplicate votes.
            voteUpButton.setClickable(false);
        }
    };

    public View.OnClickListener onVoteDownListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendRequest("down");
            voteDownButton.setClickable(false);
        }
    };

    @Override
    protected void showError(Exception e) {
        super.showError(e);
        setVoteButtonClickable();
    }

    @Override
    protected void handleResponse() {
        // setVoteCount overwrites the optimistic count with the server's number whenever the reply
        // parses as an integer.
        setVoteCount(response);
        showVoteCount();
        setVoteByUserCount(direction);

        // state 1: the session was just opened, so the whole list is reloaded
        if (state == Config.LOGGING_IN) {
            redrawListView();
        } else {
            setVoteButtonVisibility();
        }
        setVoteButtonClickable();
    }

    private boolean isOwnReason() {
        // False when the reason has no recorded author or no auth instance exists; otherwise
        // compares the author's name with the logged-in user's name.
        return reason.getAddedBy() != null &&
                FacebookAuth.getInstance() != null &&
                reason.getAddedBy().getName().equals(FacebookAuth.getInstance().getUserName());
    }

    private void redrawListView() {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof ComparisonFragment){
            ((ComparisonFragment) fragment).requestAndRenderComparision(false, false);
        }
    }

    private void setVoteByUserCount(String direction) {
        if (direction.equals("up")) {
            // Up adds one but never goes above 1, e.g. -1 becomes 0 and 1 stays 1; down subtracts
            // one, e.g. 1 becomes 0 and 0 becomes -1.
            reason.setVoteByUser(Math.min(reason.getVoteByUser() + 1, 1));
        } else {
            reason.setVoteByUser(Math.min(reason.getVoteByUser() - 1, 1));
        }
    }

    private void showVoteCount() {
        votesTextView.setText(String.valueOf(reason.getVotes()));
    }

    private void setVoteCount(String response) {
        try {
            reason.setVotes(Integer.parseInt(response));
        } catch (NumberFormatException e) {
            // A reply that is not an integer keeps the current count, which by now already
            // includes the ±1 applied in sendRequest.
            reason.setVotes(reason.getVotes());
        }
    }

    public void setVoteButtonVisibility() {
        // Without an open session only the up button shows, so a tap leads into the login flow in
        // sendRequest.
        if (Session.getActiveSession() == null || Session.getActiveSession().getState() == SessionState.CLOSED) {
            voteDownButton.setVisibility(View.INVISIBLE);
            voteUpButton.setVisibility(View.VISIBLE);
        } else if (isOwnReason()) {
            voteUpButton.setVisibility(View.INVISIBLE);
            voteDownButton.setVisibility(View.INVISIBLE);
        } else if (reason.getVoteByUser() == 1) {
            voteUpButton.setVisibility(View.INVISIBLE);
            voteDownButton.setVisibility(View.VISIBLE);
        } else if (reason.getVoteByUser() == -1){
            voteDownButton.setVisibility(View.INVISIBLE);
            voteUpButton.setVisibility(View.VISIBLE);
        } else {
            voteUpButton.setVisibility(View.VISIBLE);
            // With no vote yet, down-voting also needs the adapter's user to hold downvote
            // permission.
            if (reasonArrayAdapter.getUser() != null && reasonArrayAdapter.getUser().getDownvotePermission()){
                voteDownButton.setVisibility(View.VISIBLE);
            } else {
                voteDownButton.setVisibility(View.INVISIBLE);
            }
        }
        // Negative totals get the down colour; zero and above get the up colour.
        if (reason.getVotes() < 0){
            votesTextView.setTextColor(ReasonArrayAdapter.VOTE_DOWN_COLOR);
        } else {
            votesTextView.setTextColor(ReasonArrayAdapter.VOTE_UP_COLOR);
        }
    }

    @Override
    protected void sendRequest() {
        FacebookAuth.getInstance().openSession(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                state = msg.getData().getInt("state");
                // state 2: the user is not authenticated
                if (state == Config.CANCEL_LOG_IN){
                    setVoteButtonClickable();
                } else {
                    // A user who has just logged in and turns out to own this reason casts no
                    // vote; instead the list is reloaded so the row can show its owner state.
                    if (state == Config.LOGGING_IN && isOwnReason()) {
                        redrawListView();
                    } else {
                        // Optimistic change: e.g. 5 votes and "up" gives 6 before the server
                        // answers.
                        reason.setVotes(reason.getVotes() + (direction.equals("up") ? 1 : -1));
                        JsonObject jsonParams = new JsonObject();
                        jsonParams.addProperty("category", reason.getSource().getCategory());
                        jsonParams.addProperty("rival", reasonArrayAdapter.getRival().getNameUrl());
                        jsonParams.addProperty("sname", reason.getName());
                        jsonParams.addProperty("adversary", reasonArrayAdapter.getRival().getAdversary().getNameUrl());
                        jsonParams.addProperty("way", direction);
                        jsonParams.addProperty("source", reason.getSource().getName_url());
                        jsonParams.addProperty("appType","android");

                        logEngagedAnalytics("voted");
                        // The session cookie ties the POST to the logged-in user, and the result
                        // goes to the callback built by callback().
                        Ion.with(activity)
                                .load("POST", Config.VOTE_URL)
                                .setHeader("Cookie", FacebookAuth.getInstance().getSessionCookie())
                                .setJsonObjectBody(jsonParams)
                                .asString()
                                .setCallback(callback());
                    }
                }
                return false;
            }
        });
    }

    private void setVoteButtonClickable() {
            voteUpButton.setClickable(true);
            voteDownButton.setClickable(true);
    }

    public void sendRequest(String direction) {
        // The field must be set before sendRequest() runs, since the session callback reads it
        // later.
        this.direction = direction;
        sendRequest();
    }

    public void setListeners() {
        voteUpButton.setOnClickListener(onVoteUpListener);
        voteDownButton.setOnClickListener(onVoteDownListener);
    }

    public void showViews() {
        votesTextView.setVisibility(View.VISIBLE);
        voteUpButton.setVisibility(View.VISIBLE);
        voteDownButton.setVisibility(View.VISIBLE);
    }

    public void hideViews() {
        votesTextView.setVisibility(View.INVISIBLE);
        voteUpButton.setVisibility(View.INVISIBLE);
        voteDownButton.setVisibility(View.INVISIBLE);
    }


}
