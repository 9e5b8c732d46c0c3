/*
 * Exercises the article timeline on the main screen. firstPage starts the activity, keeps the
 * ListView in a field and waits for 20 articles. scrollTo then steps through the rows one at a
 * time. The tests cover a row's title and picture sizing, loading the next page only once,
 * pull-to-refresh keeping the loaded pages, opening and sharing an article through intents, and
 * measuring pictures again after rotation.
 */
package com.talvovo;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvovo.activities.ArticleActivity;
import com.talvovo.ui.main.ArticlesArrayAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TimelineTest extends AppTest {

    /**
     * Set by firstPage and read by scrollTo and the tests, so firstPage must run first in each
     * test.
     */
    private ListView timeline;

    private ArticlesArrayAdapter firstPage() throws Exception {
        start();
        timeline = view(R.id.Timeline);
        // A full page is 20 articles, so a count of exactly 20 marks the first page as loaded.
        waitFor("the first page", () -> timeline.getAdapter().getCount() == 20);
        return (ArticlesArrayAdapter) timeline.getAdapter();
    }

    private void scrollTo(final int position) throws Exception {
        // Stepping one row at a time, and waiting each time until that row is on screen, brings
        // rows 1 to position into view in order.
        for (int i = 1; i <= position; i++) {
            timeline.setSelection(i);
            // Final copy of the loop counter for the lambda.
            final int at = i;
            waitFor("row " + i, () -> timeline.getFirstVisiblePosition() <= at && at <= timeline.getLastVisiblePosition());
        }
    }

    @Test
    public void articlesShowWithTheirWatermarkedPictures() throws Exception {
        ArticlesArrayAdapter adapter = firstPage();
        View row = timeline.getChildAt(0);
        // Row 0's title shows the text of the adapter's item 0.
        assertEquals(adapter.getItem(0), ((TextView) row.findViewById(R.id.BlogItemTitle)).getText().toString());
        LinearLayout pictures = row.findViewById(R.id.BlogItemImageContainer);
        assertTrue(pictures.getChildCount() > 0);
        final ImageView picture = pictures.getChildAt(0).findViewById(R.id.itemImage);
        // The picture arrives after the row is drawn, so the test waits until the image view holds
        // a bitmap.
        waitFor("the picture", () -> picture.getDrawable() instanceof BitmapDrawable);
        // A full-width picture keeps its aspect ratio.
        BitmapDrawable drawable = (BitmapDrawable) picture.getDrawable();
        // calculateImageHeight returns a float from the bitmap's width and height, so it is
        // rounded before comparing with the integer layout height.
        assertEquals(Math.round(adapter.calculateImageHeight(drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight())),
                picture.getLayoutParams().height);
    }

    @Test
    public void scrollingLoadsTheNextPageOnce() throws Exception {
        final ArticlesArrayAdapter adapter = firstPage();
        // Row 10 drawn twice before the reply comes still asks for page 2 once.
        adapter.getView(10, null, timeline);
        // This second call is the one that must not send a second request for page 2.
        adapter.getView(10, null, timeline);
        scrollTo(12);
        // The second page brings 5 articles here: 20 + 5 = 25.
        waitFor("the second page", () -> adapter.getCount() == 25);
        // 25 is no full page, so there is nothing more to ask for.
        timeline.setSelection(24);
        waitFor("the end", () -> timeline.getLastVisiblePosition() == 24);
        // Running on for 300 ms gives any further page request time to change the count before it
        // is checked again.
        runFor(300);
        assertEquals(25, adapter.getCount());
    }

    @Test
    public void pullingRefreshesAndKeepsPagesWhoseFirstArticleIsUnchanged() throws Exception {
        final ArticlesArrayAdapter adapter = firstPage();
        scrollTo(12);
        waitFor("the second page", () -> adapter.getCount() == 25);
        timeline.setSelection(0);
        // Row 0 first visible and its top at 0 together mean the list is scrolled fully up, where
        // the pull gesture starts from.
        waitFor("the top", () -> timeline.getFirstVisiblePosition() == 0 && timeline.getChildAt(0).getTop() == 0);

        final SwipeRefreshLayout swipe = view(R.id.swiperefresh);
        long now = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        // The gesture presses 10 px from the top at mid-width, moves down in 30 px steps to 600
        // (20 moves), then lifts at 600.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 700, MotionEvent.ACTION_UP, x, 600, 0));
        waitFor("the refresh", swipe::isRefreshing);
        // Robolectric runs the spinner's move into place but not the draw pass that tells the
        // spinner it ended, which starts the refresh: tell it as that pass would.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // onAnimationEnd is not public, so it is reached through reflection with setAccessible;
        // child 1 of the layout is the spinner here.
        animationEnd.invoke(swipe.getChildAt(1));
        waitFor("its end", () -> !swipe.isRefreshing());
        // After the refresh the count is still 25, so both pages were kept.
        assertEquals(25, adapter.getCount());
    }

    @Test
    public void tappingAnArticleOpensItsPage() throws Exception {
        firstPage();
        timeline.getChildAt(0).findViewById(R.id.BlogItemTitle).performClick();
        // Robolectric records started intents instead of running them; the next one is the one the
        // click started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra(ArticleActivity.URL);
        assertTrue(url.startsWith(Config.URL_BASE + "/blog/"));

        // The article screen is built separately from that same intent; setup takes it through
        // create, start and resume.
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
        WebView page = (WebView) ((android.view.ViewGroup) article.findViewById(android.R.id.content)).getChildAt(0);
        // The WebView, taken as the content view's first child, must have loaded exactly the URL
        // the intent carried.
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void sharingAnArticleOffersItsUrl() throws Exception {
        firstPage();
        timeline.getChildAt(0).findViewById(R.id.shareArticle).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing goes through a chooser whose inner intent carries the article URL as its text.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith(Config.URL_BASE + "/blog/"));
    }

    @Test
    public void rotationMeasuresThePicturesAgain() throws Exception {
        ArticlesArrayAdapter adapter = firstPage();
        // The same 100 x 100 input is measured before and after the change, so only the
        // configuration differs.
        float portrait = adapter.calculateImageHeight(100, 100);
        RuntimeEnvironment.setQualifiers("+land");
        // setQualifiers adds landscape, and configurationChange then delivers it to the running
        // activity.
        controller.configurationChange();
        assertNotEquals(portrait, adapter.calculateImageHeight(100, 100), 0.5f);
        // The heights must differ by more than 0.5, and the activity must take the change without
        // finishing.
        assertFalse(activity.isFinishing());
    }
}
