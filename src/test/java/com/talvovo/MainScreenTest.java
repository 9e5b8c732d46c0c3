/*
 * Drives the main screen through the inherited AppTest harness. Each test calls start(), reads
 * views by id and waits on conditions with waitFor. The type and pick helpers enter text in the
 * two AutoCompleteTextView fields. Later tests build on them to check that picks move focus, build
 * a comparison URL, survive a restart and stop counting once edited. Other tests cover the article
 * list's first page, the comparison language for the device locale, how often a login result logs
 * an opened session, and Back finishing the activity.
 */
package com.talvovo;

import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.talvovo.fedex.FacebookAuth;
import com.talvovo.ui.comparision.ComparisonFragment;
import com.talvovo.ui.main.AutoCompleteAdapter;
import com.talvovo.ui.main.MainFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {

    /**
     * Returns the fragment the container holds right now, so instanceof checks see whichever
     * screen the activity last switched to; it is null while no fragment has been added.
     */
    private Object current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Types into a field and waits for the API's suggestions.
     */
    private AutoCompleteAdapter type(AutoCompleteTextView field, String text) throws Exception {
        // Focus comes first so the field is the one being edited; setText on an
        // AutoCompleteTextView then starts its filter, which is what fills the adapter waited on
        // below.
        field.requestFocus();
        field.setText(text);
        // The cast expects the field to use the app's AutoCompleteAdapter; any other adapter fails
        // here with ClassCastException.
        final AutoCompleteAdapter adapter = (AutoCompleteAdapter) field.getAdapter();
        // The wait ends as soon as one suggestion exists, so callers may read item 0 straight
        // away; a text with no matches never meets this condition.
        waitFor("suggestions for " + text, () -> adapter.getCount() > 0);
        return adapter;
    }

    /**
     * Types into a field and takes its first suggestion with Enter.
     */
    private void pick(AutoCompleteTextView field, String text) throws Exception {
        // The returned adapter is dropped; tests that need the selected suggestion call type
        // themselves.
        type(field, text);
        // The app takes one Enter in 200 ms.
        Thread.sleep(250);
        // Only the key-down half of Enter is sent, so the field has to act on ACTION_DOWN.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void startShowsTheMainScreenWithTheFirstPageOfArticles() throws Exception {
        start();
        assertTrue(current() instanceof MainFragment);
        assertTrue(view(R.id.product1).isShown());
        assertTrue(view(R.id.product2).isShown());
        assertEquals("vs", ((TextView) view(R.id.vsTextView)).getText().toString());
        assertTrue(view(R.id.compareButton).isShown());
        assertEquals("Ad", ((TextView) view(R.id.adView)).getText().toString());
        final ListView timeline = view(R.id.Timeline);
        // The check is for exactly 20 rows, so a page with more or fewer articles never satisfies
        // the wait.
        waitFor("articles", () -> timeline.getAdapter().getCount() == 20);
    }

    @Test
    public void typingListsMatchingNamesAndTappingOnePicksIt() throws Exception {
        start();
        AutoCompleteTextView product1 = view(R.id.product1);
        AutoCompleteAdapter adapter = type(product1, "galax");
        // The first suggestion is checked before the drop-down is used, so a later mismatch points
        // at the click rather than at the query.
        assertEquals("Samsung Galaxy S3", adapter.getItem(0));

        product1.showDropDown();
        waitFor("the drop-down", product1::isPopupShowing);
        // Robolectric keeps the last popup window the application showed; its content view is the
        // drop-down list, hence the cast to ListView.
        final ListView dropDown = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        // Rows are laid out after the popup shows, and clicking before then would pass a null row
        // view.
        waitFor("its rows", () -> dropDown.getChildCount() > 0);
        dropDown.performItemClick(dropDown.getChildAt(0), 0, 0);
        assertEquals("Samsung Galaxy S3", product1.getText().toString());
        // The selected suggestion's URL name is the shown name lower-cased with hyphens in place
        // of spaces.
        assertEquals("samsung-galaxy-s3", adapter.getSelectedSuggestion().getNameUrl());
        // A pick in the first field moves focus to the second one.
        assertTrue(view(R.id.product2).hasFocus());
    }

    @Test
    public void enterAndLeavingTheFieldPickTheFirstSuggestion() throws Exception {
        start();
        AutoCompleteTextView product1 = view(R.id.product1);
        AutoCompleteTextView product2 = view(R.id.product2);
        pick(product1, "londo");
        // Enter replaces the partial text with the full name of the first suggestion.
        assertEquals("London", product1.getText().toString());
        assertTrue(product2.hasFocus());

        AutoCompleteAdapter adapter2 = type(product2, "pari");
        // Losing focus without Enter must also take the first suggestion; type has already waited
        // for one, so the list is not empty here.
        product2.clearFocus();
        assertEquals("Paris", product2.getText().toString());
        assertEquals("paris", adapter2.getSelectedSuggestion().getNameUrl());
    }

    @Test
    public void compareOpensTheComparisonOfBothPicks() throws Exception {
        start();
        AutoCompleteTextView product1 = view(R.id.product1);
        AutoCompleteTextView product2 = view(R.id.product2);
        pick(product1, "htc one");
        pick(product2, "nexus");
        view(R.id.compareButton).performClick();
        // The switch to the comparison screen is waited for rather than checked right after the
        // click.
        waitFor("the comparison screen", () -> current() instanceof ComparisonFragment);
        // The URL is the English API path followed by the first field's URL name, -vs-, and the
        // second field's URL name, in field order.
        assertEquals(Config.URL_BASE + "/api/en/htc-one-s-vs-google-nexus-4",
                ((ComparisonFragment) current()).getArguments().getString("url"));
    }

    @Test
    public void compareWithoutValidPicksShowsNoValidInputs() throws Exception {
        start();
        AutoCompleteTextView product1 = view(R.id.product1);
        pick(product1, "iphone");
        view(R.id.compareButton).performClick();
        // With only one field picked, the compare button refuses and shows the noValidInputs
        // toast.
        assertEquals(activity.getString(R.string.noValidInputs), ShadowToast.getTextOfLatestToast());

        // A pick edited afterwards no longer counts.
        AutoCompleteTextView product2 = view(R.id.product2);
        pick(product2, "paris");
        product1.setText("iPhone 5x");
        // The toast is reset so the check below can only pass on a new toast from this second
        // click.
        ShadowToast.reset();
        view(R.id.compareButton).performClick();
        assertEquals(activity.getString(R.string.noValidInputs), ShadowToast.getTextOfLatestToast());
        // The screen stays on the main fragment, so no comparison was opened.
        assertTrue(current() instanceof MainFragment);
    }

    @Test
    public void picksAreRestoredOnTheNextStart() throws Exception {
        start();
        AutoCompleteTextView product1 = view(R.id.product1);
        pick(product1, "htc one");
        AutoCompleteTextView product2 = view(R.id.product2);
        pick(product2, "london");
        // Pause, stop and destroy end this activity, so the next start builds a new one that can
        // only show the picks through what was saved.
        controller.pause().stop().destroy();

        start();
        assertEquals("HTC One S", ((TextView) view(R.id.product1)).getText().toString());
        assertEquals("London", ((TextView) view(R.id.product2)).getText().toString());
        // Compare still works after the restart, so the saved state holds the selected URL names
        // and not only the texts.
        view(R.id.compareButton).performClick();
        waitFor("the comparison screen", () -> current() instanceof ComparisonFragment);
        // Only the end of the URL is checked, leaving the language part of the path out of the
        // assertion.
        assertTrue(((ComparisonFragment) current()).getArguments().getString("url").endsWith("/htc-one-s-vs-london"));
    }

    @Test
    public void theComparisonLanguageFollowsTheDeviceLocale() {
        // The default locale is JVM-wide, so it is saved here and put back in finally, keeping
        // later tests off German or an unknown locale.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("de", "DE"));
            start();
            // After start, the base path holds the device's language code.
            assertEquals(Config.URL_BASE + "/api/de/", Config.COMPARISON_URL_BASE_LANGUAGE);
            controller.pause().stop().destroy();

            Locale.setDefault(new Locale("xx", "YY"));
            start();
            // An unrecognised language code falls back to the English path.
            assertEquals(Config.URL_BASE + "/api/en/", Config.COMPARISON_URL_BASE_LANGUAGE);
        } finally {
            Locale.setDefault(before);
        }
    }

    /**
     * Each login result is followed by the session's change, which the stand-in's sign-in makes.
     * The screen is made anew first, as when it was recreated behind the login screen.
     */
    private long userLoads() {
        // Counts log entries under the MainActivity tag whose message is exactly state: OPENED,
        // taking each one as one load of the user.
        return ShadowLog.getLogsForTag("MainActivity").stream().filter(l -> l.msg.equals("state: OPENED")).count();
    }

    @Test
    public void eachLoginResultLoadsTheUserOnceAlsoOnARecreatedScreen() throws Exception {
        start();
        controller.recreate();
        // recreate replaces the activity instance, so the field is refreshed; otherwise the calls
        // below would reach the old instance.
        activity = controller.get();
        Session.openActiveSession(activity, true, null);
        for (int i = 0; i < 2; i++) {
            // A login result is delivered with RESULT_OK and no data intent.
            activity.onActivityResult(64206, android.app.Activity.RESULT_OK, null);
            Session.openActiveSession(activity, true, null);
            // The expected count is copied into a final local because the lambda cannot capture
            // the changing loop variable.
            final int results = i + 1;
            // Each round waits for a user ID and one more load: at least 1 after round 0, at least
            // 2 after round 1.
            waitFor("the user", () -> FacebookAuth.getInstance().getUserID() != null && userLoads() >= results);
        }
        // Running on for 300 ms gives any late extra load time to be logged before the exact count
        // of 2 is checked.
        runFor(300);
        assertEquals(2, userLoads());
    }

    @Test
    public void backOnTheMainScreenFinishesTheApp() {
        start();
        // onKeyDown must not consume Back, and the activity must be finishing afterwards.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
    }
}
