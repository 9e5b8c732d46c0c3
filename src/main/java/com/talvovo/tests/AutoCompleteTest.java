/*
 * Drives the two product fields of the main screen: each test types partial text, either picks a
 * suggestion or leaves the typed text, taps compare and then blocks until the comparison progress
 * bar is no longer visible.
 */
package com.talvovo.tests;

import android.view.KeyEvent;

import com.talvovo.R;

public class AutoCompleteTest extends BaseTest {

    public void testChangeRequest() {
        waitASec();

        putTextIntoViewWithoutClick(R.id.product1, "htc");
        waitASec();

        solo.clickOnView(solo.getView(R.id.product2));
        putTextIntoViewWithoutClick(R.id.product2, "iphone");
        waitASec();

        // change first entry.
        solo.clickOnView(solo.getView(R.id.product1));

        solo.clickOnView(solo.getView(R.id.compareButton));
        waitForComparison();
    }

    public void testPhones() {
        waitASec();
        // The query is lowercase, while the clicked suggestion text uses the casing shown on
        // screen.
        putTextIntoViewWithClick(R.id.product1, "iphone", "iPhone");
        putTextIntoViewWithClick(R.id.product2, "galaxy", "Galaxy");
        waitASec();
        solo.clickOnView(solo.getView(R.id.compareButton));
        waitForComparison();
    }

    public void testCities() {
        waitASec();
        putTextIntoViewWithoutClick(R.id.product1, "londo");
        // Enter is sent instead of clicking a suggestion, so the field keeps whatever Enter leaves
        // in it.
        sendKeys(KeyEvent.KEYCODE_ENTER);
        putTextIntoViewWithoutClick(R.id.product2, "pari");
        sendKeys(KeyEvent.KEYCODE_ENTER);
        waitASec();
        solo.clickOnView(solo.getView(R.id.compareButton));
        waitForComparison();
    }


}
