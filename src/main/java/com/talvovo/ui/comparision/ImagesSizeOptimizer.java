/*
 * Sizes two pictures for side-by-side display by writing new widths and heights into each
 * picture's getSize() point. adjust copies the pictures' reported dimensions into the rival fields
 * and turns a fullscreen or dimensionless picture into a square. It then runs three steps in a
 * fixed order: heights from the fixed height, then widths from the aspect ratios, then one shared
 * scale so the wider picture fits the device width. The private steps read the image and rival
 * fields that adjust sets, so they only work when called through it.
 */
package com.talvovo.ui.comparision;

import android.graphics.Point;
import android.util.Log;

import com.talvovo.models.comparison.Picture;

public class ImagesSizeOptimizer
{
    private static final double SCALE_FACTOR = 0.85;
    private static final String TAG = "ImagesSizeOptimizer";

    private Picture image1;
    private Picture image2;

    private double rival1Width;
    private double rival1Height;
    private double rival2Width;
    private double rival2Height;

    public void adjust(int fixedHeight, Picture image1, Picture image2, int device_width)
    {
        this.image1 = image1;
        this.image2 = image2;

        setRivalDimensions(this.image1, this.image2);
        handleFullscreenImages(this.image1, this.image2);

        calculateHeight(fixedHeight, SCALE_FACTOR);
        calculateWidth();
        calculateMaximumWidth(device_width);

        Log.i(TAG,
                "image1 = (" + image1.getSize().x + ", " + image1.getSize().y + "), " +
                "image2 = (" + image2.getSize().x + ", " + image2.getSize().y + ")");
    }

    private void handleFullscreenImages(Picture image1, Picture image2)
    {
        // When both pictures are fullscreen or lack a dimension, all four rival values take
        // image1's default image height, so each becomes a square of that side.
        if ((image1.isFullscreen() || image1.getWidth() == 0 || image1.getHeight() == 0) && (image2.isFullscreen() || image2.getWidth() == 0 || image2.getHeight() == 0))
        {
            rival2Width = rival2Height = rival1Width = rival1Height = image1.getDefaultImageHeight();
        }

        // A flagged picture becomes a square sized by the other's larger side; e.g. image2 at
        // 300x500 makes image1 500x500. image1 is settled before image2 reads it.
        if (image1.isFullscreen() ||  image1.getWidth() == 0 || image1.getHeight() == 0)
        {
            if(rival2Height > rival2Width)
            {
                rival1Width = rival1Height = rival2Height;
            }
            else
            {
                rival1Width = rival1Height = rival2Width;
            }
        }

        if (image2.isFullscreen() || image2.getWidth() == 0 || image2.getHeight() == 0)
        {
            if(rival1Height > rival1Width)
            {
                rival2Width = rival2Height = rival1Height;
            }
            else
            {
                rival2Width = rival2Height = rival1Width;
            }
        }
    }

    private void resizeBigImage(Picture image, double newWidth, double resizeFactor)
    {
        image.getSize().x = (int)newWidth;
        Point size = image.getSize();
        size.y = (int)(size.y * resizeFactor);
    }

    private void scaleSmallImage(Picture image, double resizeFactor)
    {
        image.getSize().x = (int)(image.getSize().x * resizeFactor);
        image.getSize().y = (int)(image.getSize().y * resizeFactor);
    }

    private double getNewWidth(Picture image, int device_width)
    {
        return Math.min(image.getSize().x, device_width);
    }

    private void calculateMaximumWidth(int device_width)
    {
        if (image1.getSize().x > image2.getSize().x)
        {
            // Example with device width 360 and widths 453 and 226: the factor is 360/453 ≈ 0.795,
            // so a 453x340 image1 becomes 360x270 and a 226x170 image2 becomes 179x135. A width
            // already within the device width gives factor 1.
            double resizeFactor =  getNewWidth(image1, device_width) / image1.getSize().x;

            resizeBigImage(image1, getNewWidth(image1, device_width), resizeFactor);
            scaleSmallImage(image2, resizeFactor);
        }
        else
        {
            double resizeFactor = getNewWidth(image2, device_width) / image2.getSize().x;

            resizeBigImage(image2, getNewWidth(image2, device_width), resizeFactor);
            scaleSmallImage(image1, resizeFactor);
        }
    }

    private void calculateWidth()
    {
        // Width follows each rival's aspect ratio times the new height, truncated; 800x600 at
        // height 340 gives 453.
        image1.getSize().x = (int)((rival1Width / rival1Height) * image1.getSize().y);
        image2.getSize().x = (int)((rival2Width / rival2Height) * image2.getSize().y);
    }

    private void calculateHeight(int fixedHeight, double scaleFactor)
    {
        // The taller rival gets 85% of fixedHeight and the other keeps the height ratio; e.g.
        // fixedHeight 400 with heights 600 and 300 gives 340 and 170. Equal heights take the else
        // branch and both get 340.
        if (rival1Height > rival2Height)
        {
            image1.getSize().y = (int)(fixedHeight * scaleFactor);
            image2.getSize().y = (int)((fixedHeight * scaleFactor) * (rival2Height / rival1Height));
        }
        else
        {
            image1.getSize().y = (int)((rival1Height / rival2Height) * (fixedHeight * scaleFactor));
            image2.getSize().y = (int)(fixedHeight * scaleFactor);
        }
    }

    private void setRivalDimensions(Picture image1, Picture image2)
    {
        rival1Width = image1.getWidth();
        rival1Height = image1.getHeight();
        rival2Width = image2.getWidth();
        rival2Height = image2.getHeight();
    }
}
