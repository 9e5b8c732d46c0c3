/*
 * Turns a pull-to-refresh loading header into an inline form for adding a reason. A subclass
 * constructor calls init, which inflates the form, adjusts it for the left or right list, and puts
 * its container in place of the header's inner layout, fully transparent. As the library moves the
 * header through its states, pulling and release keep the form invisible. Refreshing hides the
 * stock text, progress and image, then makes the form opaque and starts its animation. The labels
 * shown while pulling come from the pull_to_add and release_to_add strings.
 */
package com.talvovo.ui.comparision.pull_list.header;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.internal.FlipLoadingLayout;
import com.talvovo.Animations;
import com.talvovo.R;
import com.talvovo.activities.MainActivity;
import com.talvovo.ui.comparision.pull_list.ReasonForm;

public class PullToAddLayout extends FlipLoadingLayout {

   /**
    * Set by init; the context must be a MainActivity or the cast there throws.
    */
   protected MainActivity activity;
   protected ReasonForm reasonForm;
   /**
    * Root of the inflated form. Every state method touches it, so init must have run before the
    * library changes the header's state.
    */
   protected FrameLayout reasonFormContainer;

   public PullToAddLayout(Context context, PullToRefreshBase.Mode mode,
            PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {

        super(context, mode, scrollDirection, attrs);
    }

    /**
     * Expects layoutId to contain a ReasonForm with id newReasonForm holding the two edits, the
     * addReasonButtons row and submit_button. elementId picks the side and is also handed to the
     * form.
     */
    protected void init(Context context, int layoutId, int elementId){
    	activity = (MainActivity) context;

    	reasonFormContainer = (FrameLayout) inflate(context, layoutId, null);
    	reasonForm = (ReasonForm) reasonFormContainer.findViewById(R.id.newReasonForm);
    	EditText reasonTitleEdit = (EditText) reasonForm.findViewById(R.id.reasonTitleEdit);
    	EditText reasonDetailsEdit = (EditText) reasonForm.findViewById(R.id.reasonDetailsEdit);
    	LinearLayout addReasonButtonsLayout = (LinearLayout) reasonForm.findViewById(R.id.addReasonButtons);
        Button submitButton = (Button) reasonForm.findViewById(R.id.submit_button);
        float density = context.getResources().getDisplayMetrics().density;

    	// the left list mirrors the form: submit button last, text aligned right
    	if (elementId == R.id.leftReasonsListView){
    		// On the left, the submit button gets a 10dp left margin and no right margin, then is
    		// removed and re-added so it becomes the last child of the button row. For example,
    		// density 2.0 gives a 20px margin.
    		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) submitButton.getLayoutParams();
    		param.leftMargin =(int) (10 * density);
    		param.rightMargin=0;
    		submitButton.setLayoutParams(param);
    		addReasonButtonsLayout.removeView(submitButton);
    		addReasonButtonsLayout.addView(submitButton);

    		reasonTitleEdit.setGravity(Gravity.RIGHT);
    		reasonDetailsEdit.setGravity(Gravity.RIGHT);
    		addReasonButtonsLayout.setGravity(Gravity.RIGHT);
    	}
    	else{
    		// Every other list id gets 20dp left and bottom padding and 42dp right padding. At
    		// density 1.5 that is 30px and 63px, with the int cast truncating any fraction.
    		int pivalue = (int) (20 * density);
    		int pivalue2 = (int) (42 * density);
    		reasonForm.setPadding(pivalue, 0, pivalue2, pivalue);
    	}

        reasonForm.setListView(elementId);
        reasonForm.setVisibility(VISIBLE);
        // Replacing the library's inner layout makes the form what the header measures and sizes,
        // including the height forced in onMeasure.
        mInnerLayout = reasonFormContainer;
        this.addView(reasonFormContainer);
    	// Stays invisible until refreshingImpl makes it opaque.
    	reasonFormContainer.setAlpha(0.0f);
    }


    @Override
    protected String loadPullLabel(Context context, TypedArray attrs, PullToRefreshBase.Mode mode) {
        return context.getString(R.string.pull_to_add);
    }

    @Override
    protected String loadRefreshingLabel(Context context, TypedArray attrs, PullToRefreshBase.Mode mode) {
        // Empty, so no label text appears while the form is showing.
        return "";
    }

    @Override
    protected String loadReleaseLabel(Context context, TypedArray attrs, PullToRefreshBase.Mode mode) {
        return context.getString(R.string.release_to_add);
    }

    private void startReasonFormAnimation() {
    	reasonFormContainer.setAlpha(1.0f);
    	reasonFormContainer.startAnimation(Animations.getInstance().reasonFormAnimation());
    }

    /**
     * Hides the stock header text, progress and image, leaving the form as the only visible
     * content.
     */
    private void disableComponentsVisibility() {
    	mHeaderText.setVisibility(View.GONE);
        mHeaderProgress.setVisibility(View.GONE);
        mHeaderImage.setVisibility(View.GONE);
    }


    @Override
    protected void refreshingImpl() {
    	super.refreshingImpl();
        disableComponentsVisibility();
        startReasonFormAnimation();
    }


    @Override
    protected void releaseToRefreshImpl() {
        super.releaseToRefreshImpl();
    	// Hides the form again and clears the animation set when it was last shown.
    	reasonFormContainer.setAlpha(0.0f);
        reasonFormContainer.requestLayout();
        reasonFormContainer.clearAnimation();
    }


    @Override
    protected void pullToRefreshImpl() {
        super.pullToRefreshImpl();
        reasonFormContainer.setAlpha(0.0f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // After the super measure, the inner layout's height is reset to wrap its content, which
        // takes effect on the next layout pass. Header text is made visible on every measure,
        // including after refreshingImpl hid it.
        mInnerLayout.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        mHeaderText.setVisibility(View.VISIBLE);
    }

}
