/*
 * Drives MainActivity through the comparison screen against the API server that AppTest starts,
 * using a phones comparison and a cities comparison. A test opens one with goCompare and waits
 * until the fragment holds the model and the progress bar is gone. Before any view inside a row is
 * read or clicked, row() scrolls the ReasonListView until that row has a child view. Tests act
 * through clicks, touch events and dialogs, then check views, toasts, started intents and log
 * lines. Expected values depend on the reasons the server returns and on what earlier steps of the
 * same test changed.
 */
package com.talvovo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvovo.fedex.FacebookAuth;
import com.talvovo.models.comparison.Comparison;
import com.talvovo.models.comparison.Picture;
import com.talvovo.models.comparison.Reason;
import com.talvovo.ui.comparision.ComparisonFragment;
import com.talvovo.ui.comparision.HorizontalSnapView;
import com.talvovo.ui.comparision.pull_list.ReasonArrayAdapter;
import com.talvovo.ui.comparision.pull_list.ReasonListView;
import com.talvovo.ui.main.MainFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ComparisonTest extends AppTest {

    /**
     * Path suffixes appended to Config.COMPARISON_URL_BASE_LANGUAGE.
     */
    private static final String PHONES = "htc-one-s-vs-google-nexus-4";
    private static final String CITIES = "london-vs-paris";

    /**
     * Null while another fragment, or none, is in the container, so a wait condition can poll this
     * before the comparison screen exists.
     */
    private ComparisonFragment fragment() {
        Object fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        return fragment instanceof ComparisonFragment ? (ComparisonFragment) fragment : null;
    }

    /**
     * Returns the model the screen ended up showing, read back from the fragment.
     */
    private Comparison open(String comparison) throws Exception {
        start();
        activity.goCompare(Config.COMPARISON_URL_BASE_LANGUAGE + comparison);
        waitForComparison();
        return fragment().getComparison();
    }

    /**
     * The progress bar goes once both pictures are in.
     */
    private void waitForComparison() throws Exception {
        // Both checks are needed: the comparison can already be set while the pictures are still
        // loading and the bar is still visible.
        waitFor("the comparison", () -> fragment() != null && fragment().getComparison() != null
                && view(R.id.comparisonProgressBar).getVisibility() == View.GONE);
    }

    private ReasonListView list(int id) {
        return view(id);
    }

    /**
     * The row that shows the reason with this title, scrolled into view.
     */
    private View row(final ReasonListView list, String title) throws Exception {
        // Adapter index plus header views gives the list position that setSelection and the
        // visible range use. If two reasons share a title, the last one wins.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i).getTitle())) {
                position = i + list.getHeaderViewsCount();
            }
        }
        assertTrue("no reason " + title, position >= 0);
        list.setSelection(position);
        final int at = position;
        // setSelection only takes effect after layout, so the looper runs until the position is
        // visible. The child index is then the position minus the first visible position.
        waitFor("row " + title, () -> at >= list.getFirstVisiblePosition() && at <= list.getLastVisiblePosition());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void waitForToast(final int message) throws Exception {
        // Checks only the latest toast, so an earlier toast with the same text would also pass;
        // tests call ShadowToast.reset where that matters.
        waitFor(activity.getString(message), () -> activity.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    private void submitReason(ReasonListView list, String title) {
        // The form is child 0 of the list. The caller waits for the outcome itself.
        View form = list.getChildAt(0);
        ((TextView) form.findViewById(R.id.reasonTitleEdit)).setText(title);
        ((TextView) form.findViewById(R.id.reasonDetailsEdit)).setText("Details of " + title);
        form.findViewById(R.id.submit_button).performClick();
    }

    private void addReason(final ReasonListView list, final String title) throws Exception {
        submitReason(list, title);
        waitForToast(R.string.addedReason);
        // Waits for both the toast and the adapter's data, because the row may appear after the
        // toast.
        waitFor("the new row", () -> list.getAdapter().getReasons().stream().anyMatch(r -> title.equals(r.getTitle())));
    }

    private void confirm() throws Exception {
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Resetting makes the next confirm wait for a new dialog rather than click this one again.
        ShadowAlertDialog.reset();
    }

    @Test
    public void theComparisonShowsBothRivalsTheirPicturesAndReasons() throws Exception {
        Comparison comparison = open(PHONES);
        assertEquals("HTC One S", ((TextView) view(R.id.largeRivalText1)).getText().toString());
        assertEquals("Google Nexus 4", ((TextView) view(R.id.largeRivalText2)).getText().toString());
        // The left counter shows rival 1's proHead text.
        assertEquals(comparison.getRival1().getProHead(), ((TextView) view(R.id.leftRivalReasonCount)).getText().toString());

        for (int id : new int[]{R.id.rivalImage1, R.id.rivalImage2}) {
            ImageView image = view(id);
            Picture picture = id == R.id.rivalImage1 ? comparison.getRival1().getPicture() : comparison.getRival2().getPicture();
            // The ImageView's layout size comes from the picture's computed size.
            assertEquals(picture.getSize().x, image.getLayoutParams().width);
            assertEquals(picture.getSize().y, image.getLayoutParams().height);
            Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
            // The mask leaves the corners transparent and the middle painted.
            assertEquals(0, bitmap.getPixel(0, 0) >>> 24);
            // The top 8 bits of a pixel are its alpha.
            assertEquals(0xff, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) >>> 24);
        }

        assertEquals(comparison.getRival1().getReasons().size(), list(R.id.leftReasonsListView).getAdapter().getCount());
        assertEquals(comparison.getRival2().getReasons().size(), list(R.id.rightReasonsListView).getAdapter().getCount());

        // Sharing starts a chooser that wraps an intent whose EXTRA_TEXT is the comparison's URL.
        view(R.id.shareButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(comparison.getUrl(), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aFullscreenPictureIsShownUnmasked() throws Exception {
        Comparison comparison = open(CITIES);
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) view(R.id.rivalImage1)).getDrawable()).getBitmap();
        // Unlike the masked pictures, the corner here is opaque, and the bitmap's height equals
        // the picture's computed height.
        assertEquals(0xff, bitmap.getPixel(0, 0) >>> 24);
        assertEquals(comparison.getRival1().getPicture().getSize().y, bitmap.getHeight());
    }

    @Test
    public void aFailedFetchShowsNoInternetAndGoesHome() throws Exception {
        start();
        // This comparison's fetch fails, so the screen shows noInternet and MainFragment comes
        // back.
        activity.goCompare(Config.COMPARISON_URL_BASE_LANGUAGE + "htc-one-s-vs-nothing");
        waitForToast(R.string.noInternet);
        waitFor("home", () -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
    }

    @Test
    public void rowsShowTheirReasons() throws Exception {
        open(PHONES);
        ReasonListView left = list(R.id.leftReasonsListView);
        ReasonArrayAdapter adapter = left.getAdapter();
        Reason number = null;
        Reason child = null;
        Reason authored = null;
        // Sorts the reasons: one with a parent counts as a child; otherwise a non-boolean kind
        // counts as a number; otherwise a boolean with an author counts as authored. The last
        // match of each kind is kept, and a kind the server lacks leaves null.
        for (Reason reason : adapter.getReasons()) {
            if (reason.getParent() != null) child = reason;
            else if (!"boolean".equals(reason.getKind())) number = reason;
            else if (reason.getAddedBy() != null) authored = reason;
        }

        View row = row(left, number.getTitle());
        // Values 4.7 and 4.3 with unit inch would read "4.7 inch vs 4.3 inch".
        assertEquals(number.getValue1() + " " + number.getUnit() + " vs " + number.getValue2() + " " + number.getUnit(),
                text(row, R.id.rowSecondLine));
        assertEquals(String.valueOf(number.getVotes()), text(row, R.id.rowVotes));
        // The count is drawn in VOTE_UP_COLOR, and only the up button shows.
        assertEquals(ReasonArrayAdapter.VOTE_UP_COLOR, ((TextView) row.findViewById(R.id.rowVotes)).getCurrentTextColor());
        assertEquals(View.VISIBLE, row.findViewById(R.id.voteUpButton).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.voteDownButton).getVisibility());

        row = row(left, child.getTitle());
        assertEquals(child.getName(), text(row, R.id.rowFirstLine));
        // A child row shows its name on the first line and hides the vote count.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.rowVotes).getVisibility());

        final ImageView picture = row(left, authored.getTitle()).findViewById(R.id.rowProfileImageView);
        // The author's picture is loaded asynchronously, so the test waits for a bitmap.
        waitFor("the author's picture", () -> picture.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void votingSignsInAndCountsTheVote() throws Exception {
        open(PHONES);
        ReasonListView right = list(R.id.rightReasonsListView);
        View row = row(right, "Fast system updates");
        final int votes = Integer.parseInt(text(row, R.id.rowVotes));
        // AppTest signed the user out, so this click has to sign in first; the session cookie is
        // checked afterwards.
        row.findViewById(R.id.voteUpButton).performClick();
        // The row is looked up again on every poll, because a held View can be rebound to another
        // reason once the list changes.
        waitFor("the vote", () -> text(row(right, "Fast system updates"), R.id.rowVotes).equals(String.valueOf(votes + 1))
                && row(right, "Fast system updates").findViewById(R.id.voteUpButton).getVisibility() == View.INVISIBLE);
        assertNotNull(FacebookAuth.getInstance().getSessionCookie());
        // After an up-vote the down button shows; voting down brings the count back and shows the
        // up button again.
        assertEquals(View.VISIBLE, row(right, "Fast system updates").findViewById(R.id.voteDownButton).getVisibility());

        row(right, "Fast system updates").findViewById(R.id.voteDownButton).performClick();
        waitFor("the vote back", () -> text(row(right, "Fast system updates"), R.id.rowVotes).equals(String.valueOf(votes))
                && row(right, "Fast system updates").findViewById(R.id.voteUpButton).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aReasonAddedFromTheFormShowsInItsList() throws Exception {
        open(PHONES);
        final ReasonListView right = list(R.id.rightReasonsListView);
        submitReason(right, "Great camera");

        // Phones have two family-tree entries, so the category is asked for first.
        waitFor("the category dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner spinner = dialog.findViewById(R.id.familyTreeSpinner);
        // The spinner shows each entry through FamilyTree.toString. Picking entry 1 should give
        // the new reason the source whose name_url is smartphones.
        assertEquals("Smartphones", spinner.getAdapter().getItem(1).toString());
        spinner.setSelection(1);
        // A condition that is already true just idles the looper once, so the spinner's selection
        // is handled before the dialog is confirmed.
        waitFor("the pick", () -> true);
        confirm();

        waitForToast(R.string.addedReason);
        waitFor("the new row", () -> {
            for (Reason reason : right.getAdapter().getReasons()) {
                // Decides on the first reason with this title.
                if ("Great camera".equals(reason.getTitle())) return "smartphones".equals(reason.getSource().getName_url());
            }
            return false;
        });
    }

    @Test
    public void theFormRefusesAnEmptyOrRepeatedTitle() throws Exception {
        open(CITIES);
        // An empty title gives provideTitle, and a title already among the left reasons gives
        // sameTitle.
        submitReason(list(R.id.leftReasonsListView), "");
        waitForToast(R.string.provideTitle);
        submitReason(list(R.id.leftReasonsListView), "Theatre district");
        waitForToast(R.string.sameTitle);
    }

    @Test
    public void deletingOnesOwnReasonRemovesItsRow() throws Exception {
        open(CITIES);
        final ReasonListView left = list(R.id.leftReasonsListView);
        addReason(left, "Red buses");

        // On one's own reason the X deletes after confirmation, and the adapter then holds no
        // reason with that title.
        row(left, "Red buses").findViewById(R.id.deleteButton).performClick();
        confirm();
        waitForToast(R.string.successfullyDeleted);
        assertFalse(left.getAdapter().getReasons().stream().anyMatch(r -> "Red buses".equals(r.getTitle())));
    }

    /**
     * Every reason of the list shows in its own row, and nothing else does.
     */
    private void assertRows(ReasonListView list, List<String> titles) throws Exception {
        // The count check, together with one row per title, means no other row is present.
        assertEquals(titles.size(), list.getAdapter().getCount());
        for (String title : titles) {
            assertEquals(title, text(row(list, title), R.id.rowFirstLine));
        }
    }

    @Test
    public void afterTheFirstVoteReloadsTheListAddingAndDeletingKeepTheOtherRows() throws Exception {
        final Comparison first = open(CITIES);
        final ReasonListView left = list(R.id.leftReasonsListView);
        row(left, "Bigger area").findViewById(R.id.voteUpButton).performClick();
        // A signed-out vote signs in and loads the comparison again. The new model is a different
        // object, so it is compared by identity.
        waitFor("the reload after signing in", () -> fragment().getComparison() != first);
        List<String> titles = new ArrayList<>();
        // The expected order comes from the reloaded model's rival 1.
        for (Reason reason : fragment().getComparison().getRival1().getReasons()) {
            titles.add(reason.getTitle());
        }

        addReason(left, "Tower Bridge");
        // A new reason is expected at the top of the list.
        titles.add(0, "Tower Bridge");
        assertRows(left, titles);
        View row = row(left, "Tower Bridge");
        Rect delete = new Rect();
        Rect picture = new Rect();
        row.findViewById(R.id.deleteButton).getHitRect(delete);
        row.findViewById(R.id.rowProfileImageView).getHitRect(picture);
        // Both hit rectangles are in the row's coordinates, so any overlap means the X sits over
        // the picture.
        assertFalse("the X covers the author's picture", Rect.intersects(delete, picture));

        row.findViewById(R.id.deleteButton).performClick();
        confirm();
        waitForToast(R.string.successfullyDeleted);
        // After the delete, the rows must be exactly those from before the add.
        titles.remove(0);
        assertRows(left, titles);
    }

    @Test
    public void deletingAReasonThatIsGoneIsRefused() throws Exception {
        open(CITIES);
        final ReasonListView left = list(R.id.leftReasonsListView);
        addReason(left, "Black cabs");
        // Clears the addedReason toast so that only the delete attempt's toast can satisfy the
        // wait.
        ShadowToast.reset();
        Reason reason = left.getAdapter().getReasons().stream().filter(r -> "Black cabs".equals(r.getTitle())).findFirst().get();
        // Deleted elsewhere in the meantime.
        post(Config.DELETE_URL, "{\"prop\":\"" + reason.getName() + "\",\"rival\":\"London\"}");

        // The server already removed this reason, so the app must answer with cantDeleteAnymore.
        row(left, "Black cabs").findViewById(R.id.deleteButton).performClick();
        confirm();
        waitForToast(R.string.cantDeleteAnymore);
    }

    private void post(String url, String json) throws Exception {
        // Sends the app's own session cookie, so the server sees the same signed-in user; anything
        // other than 200 fails the test.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Cookie", FacebookAuth.getInstance().getSessionCookie());
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void flaggingAnothersReason() throws Exception {
        open(CITIES);
        // This reason was added by someone else, so the same X opens a flag dialog instead.
        View row = row(list(R.id.leftReasonsListView), "Free national museums");
        row.findViewById(R.id.deleteButton).performClick();
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.flagReasonDialog),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        waitForToast(R.string.successfullyFlagged);
    }

    private boolean home() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment;
    }

    private int interstitials() {
        // Counts "interstitial shown" log lines for the whole test.
        return (int) ShadowLog.getLogsForTag("InterstitialAd").stream().filter(l -> l.msg.equals("interstitial shown")).count();
    }

    @Test
    public void goingHomeShowsAnInterstitialEveryFourthTime() throws Exception {
        open(PHONES);
        ViewGroup bar = view(R.id.actionBarContainer);
        // The first child of the action bar container goes home.
        bar.getChildAt(0).performClick();
        waitFor("home", this::home);
        assertEquals(1, interstitials());

        for (int i = 2; i <= 5; i++) {
            activity.goCompare(Config.COMPARISON_URL_BASE_LANGUAGE + PHONES);
            waitForComparison();
            // The activity consumes the back key itself, returning true.
            assertTrue(activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null));
            waitFor("home", this::home);
            // Trips home 1 to 5 show 1, 1, 1, 1, 2 interstitials, so the second one appears on the
            // fifth trip.
            assertEquals(i < 5 ? 1 : 2, interstitials());
        }
    }

    private void touch(View view, int action, float x, float y) {
        touch(view, action, x, y, SystemClock.uptimeMillis());
    }

    private void touch(View view, int action, float x, float y, long time) {
        // Down time and event time are the same, with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    /**
     * A finger moving sideways by dx, slowly enough not to fling: a fling moves the focus, and
     * the view with it, before the snap is worked out.
     */
    private void drag(View view, float x, int dx) {
        // Ten moves 200 ms apart, each dx/10: a dx of -150 moves 15 px per step, 75 px/s, and the
        // finger lifts 100 ms after the last move.
        long time = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x, 300, time);
        for (int step = 1; step <= 10; step++) {
            touch(view, MotionEvent.ACTION_MOVE, x + dx * step / 10f, 300, time + 200 * step);
        }
        touch(view, MotionEvent.ACTION_UP, x + dx, 300, time + 2100);
    }

    /**
     * Waits for the smooth scroll to end at scrollX; computeScroll stands for the frames that
     * would draw it.
     */
    private void settle(final HorizontalSnapView snap, String what, final int scrollX) throws Exception {
        waitFor(what, () -> {
            snap.computeScroll();
            // computeScroll advances the scroller, and a tolerance of 1 px allows for rounding.
            return Math.abs(snap.getScrollX() - scrollX) <= 1;
        });
    }

    @Test
    public void swipesSnapBetweenListsAndPicturesAndDownGoesHome() throws Exception {
        open(PHONES);
        final HorizontalSnapView snap = view(R.id.rivalImages);
        // The pictures are centred after layout, which gives a positive scrollX.
        waitFor("centred pictures", () -> snap.getScrollX() > 0);
        final int centre = snap.getScrollX();
        float x = snap.getWidth() / 2f;
        drag(snap, x, -150);
        // The right list's end is the largest scroll: content width minus view width.
        final int end = snap.getChildAt(0).getWidth() - snap.getWidth();
        settle(snap, "the right list", end);
        drag(snap, x, 150);
        settle(snap, "the pictures again", centre);

        // A drag shorter than the threshold springs back; a longer one to the right shows the
        // left list.
        drag(snap, x, 60);
        settle(snap, "the pictures still", centre);
        drag(snap, x, 150);
        settle(snap, "the left list", 0);
        drag(snap, x, -150);
        settle(snap, "the pictures from the left", centre);

        // A straight downward move of 200, then 300 px goes home. Two move events must still log
        // went_back only once.
        touch(snap, MotionEvent.ACTION_DOWN, x, 300);
        touch(snap, MotionEvent.ACTION_MOVE, x, 500);
        touch(snap, MotionEvent.ACTION_MOVE, x, 600);
        waitFor("home", this::home);
        assertEquals("one swipe goes home once", 1, ShadowLog.getLogsForTag("FlurryAgent").stream()
                .filter(l -> l.msg.startsWith("event went_back")).count());
    }

    @Test
    public void closingTheAppBeforeThePicturesArriveIsQuiet() throws Exception {
        start();
        activity.goCompare(Config.COMPARISON_URL_BASE_LANGUAGE + PHONES);
        // One task at a time up to the comparison's reply, so the pictures are still on their way
        // when the app closes.
        for (int i = 0; i < 5000 && (fragment() == null || fragment().getComparison() == null); i++) {
            // Runs single tasks, bounded at 5000, instead of idling, so it stops right after the
            // comparison arrives.
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
            Thread.sleep(1);
        }
        // Destroying the activity and then letting late replies arrive must not throw.
        controller.destroy();
        runFor(1000);
    }

    @Test
    public void aComparisonLinkFromAnotherAppOpensThatComparison() throws Exception {
        // A VIEW intent carrying the site URL opens that comparison at startup.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.URL_BASE + "/" + CITIES));
        controller = Robolectric.buildActivity(com.talvovo.activities.MainActivity.class, link).setup();
        activity = controller.get();
        waitForComparison();
        assertEquals("London", ((TextView) view(R.id.largeRivalText1)).getText().toString());
        assertEquals("Paris", ((TextView) view(R.id.largeRivalText2)).getText().toString());
    }

    @Test
    public void rotationFetchesTheComparisonAgain() throws Exception {
        open(PHONES);
        // Adding the land qualifier and applying the change recreates the screen, and the progress
        // bar shows again because the comparison is fetched anew.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        final ProgressBar progress = view(R.id.comparisonProgressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitForComparison();
        assertEquals("HTC One S", ((TextView) view(R.id.largeRivalText1)).getText().toString());
    }
}
