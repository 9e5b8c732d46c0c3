/*
 * Holds a check over every view on screen: each vote-down image button has to be invisible and
 * each vote-up image button visible.
 */
package com.talvovo.tests;

import android.view.View;
import android.widget.ImageButton;

import com.talvovo.R;

public class LogOutFacebookTest extends BaseTest {

    /**
     * Views with these ids that are not ImageButtons are skipped; if no such button is on screen,
     * the check passes.
     */
    private void checkVoteButtonVisibility(){
        for (View view : solo.getViews()){
            if(view instanceof ImageButton){
                if(view.getId()==R.id.voteDownButton){
                    assertTrue(view.getVisibility()==View.INVISIBLE);
                }
                if(view.getId()==R.id.voteUpButton){
                    assertTrue(view.getVisibility()==View.VISIBLE);
                }
            }
        }
    }

}
