/*
 * Checks which vote arrows a reason row shows. arrows() starts the app, parses a rival with one
 * reason from short JSON with Gson and wires a VoteRequest to a ReasonArrayAdapter and an inflated
 * row. It then sets the arrows once. Tests then sign in, swap reasons and call
 * setVoteButtonVisibility again, comparing each arrow's View visibility and the colour of the vote
 * count.
 */
package com.talvovo;

import android.view.View;

import com.facebook.Session;
import com.google.gson.Gson;
import com.talvovo.fedex.FacebookAuth;
import com.talvovo.models.comparison.Reason;
import com.talvovo.models.comparison.Rival;
import com.talvovo.models.comparison.User;
import com.talvovo.ui.comparision.pull_list.ReasonArrayAdapter;
import com.talvovo.ui.comparision.pull_list.item.VoteRequest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class VoteArrowsTest extends AppTest {

    private VoteRequest arrows(String reason, boolean downvotePermission) {
        start();
        Gson gson = new Gson();
        // The reason text is spliced into the reasons array; Gson's fromJson accepts the unquoted
        // keys and single quotes these snippets use.
        Rival rival = gson.fromJson("{name: 'London', reasons: [" + reason + "]}", Rival.class);
        User user = new User();
        user.setDownvotePermission(downvotePermission);
        VoteRequest request = new VoteRequest(activity);
        request.setReasonArrayAdapter(new ReasonArrayAdapter(activity, R.layout.reason_list_row_left, rival, user));
        // The row is inflated with no parent and handed to initViews, which is where the arrows
        // and the count view come from.
        request.initViews(activity.getLayoutInflater().inflate(R.layout.reason_list_row_left, null));
        request.setReason(rival.getReasons().get(0));
        // The arrows are set once here, before any sign-in, which the signed-out test relies on.
        request.setVoteButtonVisibility();
        return request;
    }

    private static void assertArrows(VoteRequest request, int up, int down) {
        assertEquals(up, request.voteUpButton.getVisibility());
        assertEquals(down, request.voteDownButton.getVisibility());
    }

    private void signIn() {
        Session.openActiveSession(activity, true, null);
    }

    @Test
    public void signedOutOnlyTheUpArrowShows() {
        // Even with the user's upvote and downvote permission, a signed-out user sees only the up
        // arrow.
        assertArrows(arrows("{votes: 3, voteByUser: 1}", true), View.VISIBLE, View.INVISIBLE);
    }

    @Test
    public void signedInTheArrowsFollowTheUsersVoteAndPermission() {
        VoteRequest request = arrows("{votes: 3, voteByUser: 1}", true);
        // Signing in does not change the arrows by itself, so setVoteButtonVisibility is called
        // again.
        signIn();
        request.setVoteButtonVisibility();
        // voteByUser 1 hides up and shows down; -1 below shows up and hides down; no vote shows
        // both.
        assertArrows(request, View.INVISIBLE, View.VISIBLE);

        request.setReason(new Gson().fromJson("{votes: 3, voteByUser: -1}", Reason.class));
        request.setVoteButtonVisibility();
        assertArrows(request, View.VISIBLE, View.INVISIBLE);

        request.setReason(new Gson().fromJson("{votes: 3}", Reason.class));
        request.setVoteButtonVisibility();
        assertArrows(request, View.VISIBLE, View.VISIBLE);
        // A positive total is drawn in VOTE_UP_COLOR.
        assertEquals(ReasonArrayAdapter.VOTE_UP_COLOR, request.votesTextView.getCurrentTextColor());

        VoteRequest withoutPermission = arrows("{votes: -2}", false);
        // Without downvote permission the down arrow stays hidden, and a negative total uses
        // VOTE_DOWN_COLOR.
        assertArrows(withoutPermission, View.VISIBLE, View.INVISIBLE);
        assertEquals(ReasonArrayAdapter.VOTE_DOWN_COLOR, withoutPermission.votesTextView.getCurrentTextColor());
    }

    @Test
    public void authorsGetNoArrowsOnTheirOwnReasons() {
        // The user name is set before the row is built and matches the reason's added_by name, so
        // both arrows stay hidden.
        FacebookAuth.getInstance().setUserName("Anna Berg");
        VoteRequest request = arrows("{votes: 3, added_by: {name: 'Anna Berg'}}", true);
        signIn();
        request.setVoteButtonVisibility();
        assertArrows(request, View.INVISIBLE, View.INVISIBLE);
    }
}
