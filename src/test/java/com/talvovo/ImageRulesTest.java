/*
 * Checks the image rules with fixed numbers: picture sizes from ImagesSizeOptimizer.adjust,
 * ImageDownloader.calculateInSampleSize, BitmapDecorator's mask, border, scaling and circle crop,
 * and Config.getLanguage. Pictures are parsed from lenient Gson JSON, so each case sets only the
 * fields it needs. One test downloads through the API server and waits with runFor. The others run
 * purely on the main thread.
 */
package com.talvovo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.google.gson.Gson;
import com.talvovo.downloader.ImageDownloader;
import com.talvovo.models.comparison.Picture;
import com.talvovo.ui.comparision.ImagesSizeOptimizer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ImageRulesTest extends AppTest {

    private static Picture picture(String json) {
        return new Gson().fromJson(json, Picture.class);
    }

    private static void assertSize(Picture picture, int width, int height) {
        assertEquals(width, picture.getSize().x);
        assertEquals(height, picture.getSize().y);
    }

    @Test
    public void theTallerRivalGetsTheScaledHeightAndTheWiderIsShrunkToTheDeviceWidth() {
        Picture tall = picture("{width: 400, height: 800}");
        Picture square = picture("{width: 300, height: 300}");
        // With the limit at 10000 the taller picture's height becomes 850, and both pictures scale
        // by 850/800 = 1.0625: 400 gives 425, and 300 gives 318.75, stored as 318.
        new ImagesSizeOptimizer().adjust(1000, tall, square, 10000);
        assertSize(tall, 425, 850);
        assertSize(square, 318, 318);

        tall = picture("{width: 400, height: 800}");
        square = picture("{width: 300, height: 300}");
        // A limit of 200 shrinks the taller picture to width 200, keeping its 1:2 shape at 400.
        new ImagesSizeOptimizer().adjust(1000, tall, square, 200);
        assertSize(tall, 200, 400);
        assertSize(square, 149, 149);
    }

    @Test
    public void fullscreenOrSizelessPicturesBecomeSquares() {
        Picture fullscreen = picture("{fullscreen: true, width: 640, height: 960}");
        Picture wide = picture("{width: 300, height: 200}");
        new ImagesSizeOptimizer().adjust(1000, fullscreen, wide, 10000);
        // The first takes the other's larger side, a 300 square, and as the taller gets the scaled height.
        assertSize(fullscreen, 850, 850);
        // The wide picture keeps its 3:2 shape, at 849 by 566.
        assertSize(wide, 849, 566);

        Picture first = picture("{}");
        Picture second = picture("{fullscreen: true}");
        // The first picture has no size, so its default height is set before adjusting; both end
        // up as 850 squares.
        first.setDefaultImageHeight(120);
        new ImagesSizeOptimizer().adjust(1000, first, second, 10000);
        assertSize(first, 850, 850);
        assertSize(second, 850, 850);
    }

    private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return ImageDownloader.calculateInSampleSize(options, reqWidth, reqHeight);
    }

    @Test
    public void theSampleSizeIsTheLargestPowerOfTwoThatKeepsBothSidesAboveTheRequest() {
        // For 3000x4000 against 800x1000, a factor of 2 gives 1500x2000, which covers the request,
        // while 4 gives 750x1000, which is too narrow. For 300x400, 8 gives 375x500, and 16 would
        // be too small.
        assertEquals(2, sampleSize(3000, 4000, 800, 1000));
        assertEquals(8, sampleSize(3000, 4000, 300, 400));
        assertEquals(1, sampleSize(800, 1000, 800, 1000));
        // A zero size falls back to 1, so no scaling happens.
        assertEquals(1, sampleSize(0, 0, 800, 1000));
    }

    @Test
    public void aPictureWhoseSourceOrMaskFailsIsReportedOnceAsMissing() throws Exception {
        final List<Object> reports = new ArrayList<>();
        Picture noSource = picture("{set: {jpg: '/phones/none.jpg', mask: '/phones/htc-one-s-mask.png'}, width: 300, height: 600}");
        Picture noMask = picture("{set: {jpg: '/phones/htc-one-s.jpg', mask: '/phones/none-mask.png'}, width: 300, height: 600}");
        new ImagesSizeOptimizer().adjust(1000, noSource, noMask, 10000);
        // A failed JPEG or a failed mask must each reach the observers as a single null. After
        // 1500 ms the list must hold exactly two nulls.
        new ImageDownloader(noSource).addObserver((downloader, bitmap) -> reports.add(bitmap));
        new ImageDownloader(noMask).addObserver((downloader, bitmap) -> reports.add(bitmap));
        runFor(1500);
        assertEquals(Arrays.asList(null, null), reports);
    }

    private static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void maskingCutsThePictureWhereTheMaskIsOpaque() {
        // A black, opaque frame around a transparent 20x20 centre.
        Bitmap mask = filled(40, 40, Color.BLACK);
        for (int x = 10; x < 30; x++) {
            for (int y = 10; y < 30; y++) {
                mask.setPixel(x, y, Color.TRANSPARENT);
            }
        }
        Bitmap masked = new BitmapDecorator(filled(40, 40, Color.RED), "red").maskBitmap(mask);
        assertEquals(40, masked.getWidth());
        // Where the mask is opaque the result is transparent; under the transparent centre the red
        // stays.
        assertEquals(Color.TRANSPARENT, masked.getPixel(1, 1));
        assertEquals(Color.RED, masked.getPixel(20, 20));

        // Without a mask there is no result.
        assertNull(new BitmapDecorator(filled(4, 4, Color.RED), "red").maskBitmap(null));
    }

    @Test
    public void borderScalingAndCircleCrop() {
        BitmapDecorator decorator = new BitmapDecorator(filled(100, 80, Color.RED), "red");
        Bitmap bordered = decorator.drawBorder(Color.BLUE, 2);
        // A 2 px border on each side adds 4: 100 gives 104 and 80 gives 84.
        assertEquals(104, bordered.getWidth());
        assertEquals(84, bordered.getHeight());
        assertEquals(Color.BLUE, bordered.getPixel(0, 0));
        assertEquals(Color.RED, bordered.getPixel(2, 2));

        Bitmap scaled = new BitmapDecorator(filled(300, 200, Color.RED), "red").scaleDownBitmap(100);
        // The shorter side, 200, becomes 100, and the longer follows the 3:2 shape to 150.
        assertEquals(150, scaled.getWidth());
        assertEquals(100, scaled.getHeight());

        Bitmap round = new BitmapDecorator(filled(50, 50, Color.RED), "red").circularCrop();
        // The corner lies outside the circle and turns transparent, while the centre stays red.
        assertEquals(Color.TRANSPARENT, round.getPixel(0, 0));
        assertEquals(Color.RED, round.getPixel(25, 25));
    }

    @Test
    public void theLanguageIsTheCountryCodeBeforeItsUnderscore() {
        // countryCode is a static field set directly. The language is the part before the
        // underscore, or the whole code when there is none.
        Config.countryCode = "pt_BR";
        assertEquals("pt", Config.getLanguage());
        Config.countryCode = "en";
        assertEquals("en", Config.getLanguage());
    }
}
