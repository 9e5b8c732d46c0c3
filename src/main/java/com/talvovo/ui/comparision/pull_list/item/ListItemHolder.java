/*
 * Holds the views of one reason row and the three request objects that act on it. initViews finds
 * the row's widgets and lets each request find its own. setReason then gives the same Reason to
 * the holder and all three requests, and must come before either render method.
 * setNonEmbeddedTitle renders a normal row with values, votes, details, listeners and the author's
 * profile image. setEmbeddedTitle hides all of that and shows only a larger title built from the
 * reason's name. Whether the row's button deletes or flags depends on whether the current user
 * added the reason.
 */
package com.talvovo.ui.comparision.pull_list.item;

import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvovo.Config;
import com.talvovo.R;
import com.talvovo.activities.MainActivity;
import com.talvovo.fedex.FacebookAuth;
import com.talvovo.models.comparison.Reason;
import com.talvovo.models.comparison.User;
import com.talvovo.ui.comparision.pull_list.ReasonArrayAdapter;

public class ListItemHolder {

    private static final String TAG = "ListItemHolder";
    public TextView titleTextView;
    public TextView detailsTextView;
    public TextView descriptionTextView;
    public ProgressBar progressBar;
    public ImageView profileImageView;
    public VoteRequest voteRequest;
    public DeleteRequest deleteRequest;
    public FlagRequest flagRequest;
    private final MainActivity activity;
    public RelativeLayout reasonListRowContent;
    private Reason reason;

    /**
     * The adapter must supply a MainActivity. Each request is built once per holder and reused for
     * whatever reason is set later.
     */
    public ListItemHolder(ReasonArrayAdapter reasonArrayAdapter){
        activity = reasonArrayAdapter.getFragmentActivity();
        voteRequest     = new VoteRequest(activity);
        deleteRequest   = new DeleteRequest(activity);
        flagRequest     = new FlagRequest(activity);
        deleteRequest.setReasonArrayAdapter(reasonArrayAdapter);
        voteRequest.setReasonArrayAdapter(reasonArrayAdapter);
    }

    public void initViews(View view) {
        titleTextView       = (TextView)    view.findViewById(R.id.rowFirstLine);
        descriptionTextView = (TextView)    view.findViewById(R.id.rowSecondLine);
        detailsTextView     = (TextView)    view.findViewById(R.id.rowDetails);
        reasonListRowContent= (RelativeLayout)  view.findViewById(R.id.reasonsListRowContent);
        voteRequest.initViews(view);
        profileImageView    = (ImageView)   view.findViewById(R.id.rowProfileImageView);
        progressBar         = (ProgressBar) view.findViewById(R.id.profileImageProgressBar);
        deleteRequest.initView(view);
        flagRequest.initView(view);
    }

    /**
     * A reason with no author never counts as the user's own, so its row gets the flag action.
     * Names are compared exactly, case included.
     */
    private boolean isUserOwnReason() {
        return (reason.getAddedBy() != null) && (reason.getAddedBy().getName().equals(FacebookAuth.getInstance().getUserName()));
    }

    private void setListeners(){
        voteRequest.setListeners();
        if (isUserOwnReason())
            deleteRequest.setListener();
        else
            flagRequest.setListener();
    }

    private void hideViews(){
        detailsTextView.setVisibility(View.GONE);
        descriptionTextView.setVisibility(View.GONE);
        profileImageView.setVisibility(View.GONE);
        voteRequest.hideViews();
        deleteRequest.hideButton();
        flagRequest.hideButton();
    }

    /**
     * Undoes hideViews, since the same holder may have shown an embedded title before.
     */
    private void showViews(){
        titleTextView.setText(Html.fromHtml(reason.getTitle()), TextView.BufferType.SPANNABLE);
        this.titleTextView.setTextSize(14);
        detailsTextView.setVisibility(View.VISIBLE);
        descriptionTextView.setVisibility(View.VISIBLE);
        profileImageView.setVisibility(View.VISIBLE);
        voteRequest.showViews();
        deleteRequest.showButton();
        flagRequest.showButton();
    }

    public void setNonEmbeddedTitle(){
        showViews();
        // Non-boolean reasons show both values with their unit; for example, value1 64, value2 32
        // and unit GB give 64 GB vs 32 GB, using the vs string. Boolean reasons keep the line
        // visible but collapse it to zero height.
        if (!reason.getKind().equals("boolean")){
            descriptionTextView.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
            descriptionTextView.setText(Html.fromHtml(reason.getValue1() + " " + reason.getUnit() + " " + activity.getString(R.string.vs) + " " + reason.getValue2() + " " + reason.getUnit()), TextView.BufferType.SPANNABLE);
        } else
            descriptionTextView.getLayoutParams().height = 0;

        voteRequest.votesTextView.setText(String.valueOf(reason.getVotes()));
        voteRequest.setVoteButtonVisibility();

        setListeners();
        detailsTextView.setText(reason.getDetails());

        final ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(Config.getImageLoaderConfiguration(activity));
        imageLoader.displayImage("", profileImageView);
        // The progress bar starts hidden. ProfileImageLoader shows it when a load starts and hides
        // it on any outcome.
        progressBar.setVisibility(View.GONE);
        if (reason.getAddedBy() != null){
            final User user = reason.getAddedBy();
            // The profile image is loaded only for reasons with an author, and the load is posted
            // to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DisplayImageOptions options = Config.getDisplayImageOptions();
                    imageLoader.displayImage(user.getProfileImage(), profileImageView, options, new ProfileImageLoader(progressBar));
                }
            });
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Renders a header-style row: everything but the title is hidden, and the title is larger and
     * uses the name rather than the title text. The reason must have a parent, since its toString
     * is logged.
     */
    public void setEmbeddedTitle(){
        hideViews();
        titleTextView.setTextSize(20);
        titleTextView.setText(Html.fromHtml(reason.getName()), TextView.BufferType.SPANNABLE);
        titleTextView.setVisibility(View.VISIBLE);
        Log.i(TAG,"parent: " + reason.getParent().toString());
        Log.i(TAG,"embedded title: " + titleTextView.getText().toString());
    }

    /**
     * Keeps the holder and all its requests pointing at one reason; call it again whenever the row
     * shows a different reason.
     */
    public void setReason(Reason reason) {
        this.reason = reason;
        voteRequest.setReason(reason);
        deleteRequest.setReason(reason);
        flagRequest.setReason(reason);
    }
}
