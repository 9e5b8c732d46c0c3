/*
 * Wraps one bitmap, with a url used only for analytics, and draws new bitmaps from it: a circular
 * crop, a bordered copy, a masked copy and a scaled copy. The url goes out in a Flurry
 * "PossibleBug" event when maskBitmap meets a null input. maskBitmap recycles the wrapped bitmap
 * and the mask it is given, so after a successful call neither can be drawn again. The other
 * methods leave the wrapped bitmap alone and return new bitmaps.
 */
package com.talvovo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class BitmapDecorator {

    
    private Bitmap bitmap = null;
    private String url;
    private static final String TAG = "BitmapDecorator";


    public BitmapDecorator(Bitmap bitmap, String url) {
        this.bitmap = bitmap;
        this.url = url;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Draws an opaque circle, then draws the source with SRC_IN, so only pixels inside the circle
     * survive and the rest stays transparent. The radius comes from the width alone; a 200x100
     * bitmap gets radius 100 centred at (100,50), which clips the circle at the top and bottom.
     */
    public Bitmap circularCrop() {
        Bitmap targetBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(targetBitmap);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                bitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return targetBitmap;
    }

    /**
     * Makes a canvas larger by 2*width on each axis, fills the edge strips, then draws the image
     * offset by width on top. For a 100x100 image and width 2, the result is 104x104 with a 2 px
     * frame on every side.
     */
    public Bitmap drawBorder(int color, int width) {
        Bitmap tmp = Bitmap.createBitmap(bitmap.getWidth() + 2 * width, bitmap.getHeight() + 2 * width, bitmap.getConfig());
        Canvas canvas = new Canvas(tmp);
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(0, 0, width, tmp.getHeight(), paint);
        canvas.drawRect(bitmap.getWidth(), 0, tmp.getWidth(), tmp.getHeight(), paint);
        canvas.drawRect(0, 0, tmp.getWidth(), width, paint);
        canvas.drawRect(0, bitmap.getHeight(), tmp.getWidth(), tmp.getHeight(), paint);
        canvas.drawBitmap(bitmap, width, width, null);
        return tmp;
    }

    public Bitmap maskBitmap(Bitmap maskBitmap) {
        Profiler p = new Profiler("maskBitmap");
        if(maskBitmap == null){
            Map<String,String> params = new HashMap<String, String>();
            params.put("url", url);
            FlurryAgent.logEvent("PossibleBug", params);
            return null;
        }
        int width = maskBitmap.getWidth();
        int height = maskBitmap.getHeight();
        Log.i(TAG, "original dimensions: " + width + " x " + height);
        // Shrinks the mask by RIVAL_IMAGE_CROP_SIZE on each axis; the 2 px border added next
        // brings it back to the original size. For example, a 200x200 mask becomes 196x196 and
        // then 200x200 again.
        Bitmap scaledMaskBitmap = Bitmap.createScaledBitmap(maskBitmap, width - Config.RIVAL_IMAGE_CROP_SIZE, height - Config.RIVAL_IMAGE_CROP_SIZE, false);
        maskBitmap.recycle();
        BitmapDecorator decorator = new BitmapDecorator(scaledMaskBitmap, url);
        Bitmap bitmapWithBorder = decorator.drawBorder(Color.BLACK, 2);
        scaledMaskBitmap.recycle();
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas mCanvas = new Canvas(resultBitmap);
        Paint mPaint = new Paint();
        // DST_OUT erases the destination wherever the bordered mask is opaque, including the black
        // border ring; transparent mask areas leave the image visible.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        Paint pp = new Paint();
        pp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        if(bitmap == null || mCanvas == null) {
            Map<String,String> params = new HashMap<String, String>();
            params.put("url", url);
            FlurryAgent.logEvent("PossibleBug", params);
            return null;
        }
        // DST_OVER onto the still empty canvas just draws the wrapped bitmap as the base layer.
        mCanvas.drawBitmap(bitmap, 0, 0, pp);
        bitmap.recycle();
        mCanvas.drawBitmap(bitmapWithBorder, 0, 0, mPaint);
        bitmapWithBorder.recycle();
        // The timing is logged only on this path; the early null returns skip it.
        p.stop();
        return resultBitmap;
    }

    public Bitmap scaleDownBitmap(int height) {
        // Keeps the aspect ratio, with integer division rounding down; for example, 400x300 scaled
        // to height 150 gives width 200.
        int width = (bitmap.getWidth() * height) / bitmap.getHeight();
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public void recycle() {
        if(null != bitmap) {
            bitmap.recycle();
        }
    }


}
