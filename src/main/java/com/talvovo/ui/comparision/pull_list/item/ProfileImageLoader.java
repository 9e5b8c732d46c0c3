/*
 * Tracks one profile image load, showing the given progress bar while it runs and hiding it once
 * the load completes, fails or is cancelled. On success, the bitmap is cropped to a circle before
 * it is set, so the target view must be an ImageView.
 */
package com.talvovo.ui.comparision.pull_list.item;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.talvovo.BitmapDecorator;

public class ProfileImageLoader implements ImageLoadingListener {
    private ProgressBar progressBar;

    public ProfileImageLoader(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        this.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        ((ImageView)view).setImageBitmap(new BitmapDecorator(loadedImage, "").circularCrop());
        this.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        this.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        this.progressBar.setVisibility(View.GONE);
    }
}
