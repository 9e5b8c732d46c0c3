package com.talvovo.ui.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that reports the soft keyboard showing or hiding through changes in its measured
 * height.
 */
public class MainFragmentLayout extends RelativeLayout {
    private OnSoftKeyboardListener onSoftKeyboardListener;

    public MainFragmentLayout(Context context) {
        super(context);
    }

    public MainFragmentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainFragmentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final void setOnSoftKeyboardListener(OnSoftKeyboardListener onSoftKeyboardListener) {
        this.onSoftKeyboardListener = onSoftKeyboardListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs before super.onMeasure, so getMeasuredHeight still holds the previous pass.
        // Measured 1800 with 1000 proposed counts as shown; taller counts as hidden, as does the
        // first pass at 0. An equal height is no change and is not reported.
        if (onSoftKeyboardListener != null) {
            int proposedheight = View.MeasureSpec.getSize(heightMeasureSpec);
            final int actualHeight = getMeasuredHeight();
            if (actualHeight > proposedheight) {
                onSoftKeyboardListener.onShown();
            } else if (actualHeight < proposedheight) {
                onSoftKeyboardListener.onHidden();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public interface OnSoftKeyboardListener {
        void onShown();
        void onHidden();
    }
}
