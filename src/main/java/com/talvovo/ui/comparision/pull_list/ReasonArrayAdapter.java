/*
 * Binds a rival's reasons to list rows, reusing each row's ListItemHolder through the view tag and
 * choosing a title style by whether the reason has a parent. The adapter also hands the rival, its
 * family tree, the user and the activity to the holders it creates. It hands the same data to
 * ReasonForm, which inserts new reasons straight into the list from getReasons and then calls
 * notifyDataSetChanged.
 */
package com.talvovo.ui.comparision.pull_list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.nostra13.universalimageloader.utils.L;
import com.talvovo.R;
import com.talvovo.activities.MainActivity;
import com.talvovo.models.comparison.FamilyTree;
import com.talvovo.models.comparison.Reason;
import com.talvovo.models.comparison.Rival;
import com.talvovo.models.comparison.User;
import com.talvovo.ui.comparision.pull_list.item.ListItemHolder;

import java.util.ArrayList;

public class ReasonArrayAdapter extends ArrayAdapter<Reason>
{
    private static final String TAG = "ReasonArrayAdapter";
    private static final boolean LOG_GET_VIEW_PERFORMANCE = false;

    /**
     * getView reads rows from this list by position, while the base adapter counts the list given
     * to super; setReasons changes it in place and keeps the reference.
     */
    private ArrayList<Reason> reasons;

    private final MainActivity activity;
    private final ArrayList<FamilyTree> familyTreeItems;

    private final Rival rival;
    private long startTime;
    private long stopTime;
    private double deltaTimeMilliSec;

    private final LayoutInflater inflater;
    /**
     * Shared by all instances and reset from the color resources by every constructor, so the last
     * adapter built decides them.
     */
    public static int VOTE_UP_COLOR;
    public static int VOTE_DOWN_COLOR;

    private boolean redrawListView = false;
    private final int rowLayoutId;

    private static final int MAX_TYPE_COUNT = 2;
    private final User user;

    public ReasonArrayAdapter(MainActivity activity, int rowLayoutId, Rival rival, User user)
    {
        super(activity.getApplicationContext(), rowLayoutId, rival.getReasons());

        this.rival = rival;
        this.activity = activity;
        this.reasons = rival.getReasons();

        this.familyTreeItems = rival.getFamilyTree();
        this.user = user;
        this.inflater = LayoutInflater.from(activity.getApplicationContext());

        // Turns off the Universal Image Loader library's logging, a process-wide switch repeated
        // on each construction.
        L.disableLogging();

        VOTE_UP_COLOR = getContext().getResources().getColor(R.color.vote_up_active);
        VOTE_DOWN_COLOR = getContext().getResources().getColor(R.color.vote_down_active);

        this.rowLayoutId = rowLayoutId;
    }

    @Override
    public View getView(final int position, View currentView, ViewGroup parent)
    {
        Reason reason = reasons.get(position);

        ListItemHolder itemHolder;
        // A new row is inflated when there is nothing to recycle, when the recycled view carries
        // no holder tag, or when redrawListView is set; otherwise the tagged holder is reused.
        if(currentView == null || currentView.getTag() == null || redrawListView == true)
        {
            currentView = inflater.inflate(rowLayoutId, parent, false);

            // The holder gets this adapter so it can reach the accessors below.
            itemHolder = new ListItemHolder(this);
            itemHolder.initViews(currentView);

            currentView.setTag(itemHolder);
        }
        else
        {
            itemHolder = (ListItemHolder) currentView.getTag();
        }

        itemHolder.setReason(reason);

        // Reasons without a parent get the non-embedded title; reasons with a parent get the
        // embedded one.
        if(reason.getParent() == null)
            itemHolder.setNonEmbeddedTitle();
        else
            itemHolder.setEmbeddedTitle();

        return currentView;
    }

    public MainActivity getFragmentActivity()
    {
        return activity;
    }
    public ArrayList<Reason> getReasons() {
        return this.reasons;
    }
    public ArrayList<FamilyTree> getFamilyTree()
    {
        return familyTreeItems;
    }
    public Rival getRival() { return rival; }
    public String geNameUrl()
    {
        return rival.getNameUrl();
    }
    public String getAdversaryNameUrl()
    {
        return rival.getAdversary().getNameUrl();
    }
    public User getUser()
    {
        return this.user;
    }

    public void setShouldRedrawListView(boolean redraw)
    {
    }

    @Override
    public int getViewTypeCount()
    {
        return MAX_TYPE_COUNT;
    }

    /**
     * Puts the reloaded reasons into the list from the constructor, which the base adapter
     * (getCount, getItem), getView, getReasons and the rival all share.
     */
    public void setReasons(ArrayList<Reason> reasons)
    {
        this.reasons.clear();
        this.reasons.addAll(reasons);
    }

    private void showReportDialog() {

    }
}
