/*
 * Downloads a picture's source image and, unless the picture is fullscreen, its mask image in
 * parallel. It then hands observers one bitmap, or null when a download or the masking fails. Each
 * DownloadImageTask reads the whole reply, picks a power-of-two sample size from the image bounds,
 * decodes it and scales it down to the device height. The two completion callbacks run on the main
 * thread and meet through tasksDone: whichever finishes second masks the source with the mask and
 * recycles both inputs. A picture without a mask is instead center-cropped to a portrait
 * thumbnail. The tasks start inside the constructor, so observers must be added before their
 * results arrive.
 */
package com.talvovo.downloader;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.talvovo.BitmapDecorator;
import com.talvovo.Config;
import com.talvovo.Profiler;
import com.talvovo.models.comparison.Picture;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;

@SuppressWarnings("ConstantConditions")
public class ImageDownloader extends Observable {
    /**
     * Shared across every downloader: the first task built while it is 0 sets it from its
     * maxHeight, and later tasks leave it unchanged.
     */
    static int RIVAL_IMAGE_MAX_HEIGHT;
    final static String TAG = "Downloader";

    /**
     * Counts successful downloads for this picture; it reaches 2 only when both source and mask
     * have loaded.
     */
    private int tasksDone = 0;
    /**
     * One image download whose decoded, downscaled bitmap is passed to onComplete on the main
     * thread, or null on any failure.
     */
    public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        final private OnImageLoadingComplete onComplete;
        final int width;
        final int height;
        final Bitmap.Config config;
        private HttpURLConnection connection;

        public DownloadImageTask(int maxHeight, int width, int height, Bitmap.Config config, OnImageLoadingComplete onComplete) {
            this.onComplete = onComplete;
            this.width = width;
            this.height = height;
            this.config = config;
            Log.i(TAG, "minDimensions=" + this.width + "x" + this.height);
            if (RIVAL_IMAGE_MAX_HEIGHT == 0) {
                ImageDownloader.RIVAL_IMAGE_MAX_HEIGHT = maxHeight;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Disconnecting stops a read that may still be blocked on the network.
            if (this.connection != null) {
                this.connection.disconnect();
            }
            Log.i(TAG, "cancelled download image task");
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Passing null as the starting bitmap makes a failed download return null, which every
            // caller treats as failure.
            return loadBitmap(urls[0], null);
        }

        private Bitmap loadBitmap(String stringUrl, Bitmap bitmap) {
            Profiler profiler = new Profiler("single image download");
            try {
                URL url = new URL(stringUrl);

                final BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode reads only the width and height into options, without
                // allocating pixels.
                options.inJustDecodeBounds = true;
                options.inMutable = true;
                options.inPreferredConfig = config;

                connection = (HttpURLConnection) url.openConnection();
                // Connect and read each have their own 5 s limit; exceeding either throws and ends
                // in the catch below.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                // The reply is read whole, as it is decoded twice: first for its size alone, which
                // gives the sample size, then for its pixels.
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    data.write(buffer, 0, n);
                }
                in.close();
                byte[] bytes = data.toByteArray();
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                // Worked case for a 3000-wide, 4000-tall image on a 1080x1920 device: the sample
                // size is 2, so about 1500x2000 pixels are decoded.
                options.inSampleSize = calculateInSampleSize(options, width, height);
                // Reset so the second decode, with the same bytes and options, produces real
                // pixels.
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                // Scaled down further to at most the requested height, which is the device height
                // here.
                bitmap = new BitmapDecorator(bitmap, stringUrl).scaleDownBitmap(height);
                Log.i(TAG, "-> loaded image: " + bitmap.getByteCount() / 1024f / 1024f + " mb, " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", " + bitmap.getConfig().name());
            } catch (Exception e) {
                // Any failure, including a failed decode returning null and throwing at the log
                // line, leaves the result null.
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            profiler.stop();
            return bitmap;
        }

        /**
         * Runs on the main thread, which is why the callbacks below can share tasksDone and the
         * decorators without locking.
         */
        protected void onPostExecute(Bitmap bitmap) {
            this.onComplete.onComplete(bitmap);
        }
    }
    public interface OnImageLoadingComplete {
        public void onComplete(Bitmap bitmap);
    }
    private Picture picture;
    /**
     * Always created; the mask task exists only when the picture has a mask.
     */
    private final DownloadImageTask sourceTask;
    private DownloadImageTask maskTask;
    private BitmapDecorator sourceBitmapDecorator;
    private BitmapDecorator maskBitmapDecorator;
    /**
     * When true, successful downloads are dropped without notifying observers.
     */
    private boolean released;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public ImageDownloader(final Picture picture) {
        this.picture = picture;
        // The single exit point: every outcome, success or failure, reaches observers through this
        // callback.
        final OnImageLoadingComplete callback = new OnImageLoadingComplete() {
            @Override
            public void onComplete(Bitmap bitmap) {
                setChanged();
                notifyObservers(bitmap);
            }
        };

        final String sourceUrl = Config.MEDIA_SERVER_URL_BASE + picture.getSource("jpg");
        // Fullscreen pictures have no mask, so only the source is fetched.
        final String maskUrl = picture.isFullscreen() ? null : Config.MEDIA_SERVER_URL_BASE + picture.getSource("mask");

        int defaultImageHeight = picture.getDefaultImageHeight();

        // The picture's size is used as the device size and as the requested bitmap dimensions.
        int deviceHeight = picture.getSize().y;
        int deviceWidth = picture.getSize().x;

        sourceTask = new DownloadImageTask(defaultImageHeight, deviceWidth, deviceHeight, Bitmap.Config.ARGB_8888, new OnImageLoadingComplete() {
            @Override
            public void onComplete(Bitmap bitmap) {
                // A failed source notifies null right away, even if the mask is still downloading.
                if (bitmap == null) {
                    callback.onComplete(null);
                    return;
                }

                if (released) {
                    return;
                }

                sourceBitmapDecorator = new BitmapDecorator(bitmap, sourceUrl);

                tasksDone++;
                // The mask finished first, so maskBitmapDecorator is already set and the two
                // images can be combined.
                if (tasksDone == 2) {
                    bitmap = sourceBitmapDecorator.maskBitmap(maskBitmapDecorator.getBitmap());
                    if (bitmap == null) {
                        callback.onComplete(null);
                        return;
                    }
                    // Both inputs are recycled only after masking succeeds and before the result
                    // is published.
                    maskBitmapDecorator.recycle();
                    sourceBitmapDecorator.recycle();
                    callback.onComplete(bitmap);
                } else {
                    if (maskUrl == null) {
                        // Without a mask, the image is center-cropped to 70% of the height as its
                        // width; for a height of 1920 that is 1344x1920, and the input bitmap is
                        // recycled.
                        bitmap = ThumbnailUtils.extractThumbnail(bitmap, (int) (deviceHeight * 0.7f), deviceHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                        callback.onComplete(bitmap);
                    }
                }
            }
        });

        if (maskUrl != null) {
            maskTask = new DownloadImageTask(defaultImageHeight, deviceWidth, deviceHeight, Bitmap.Config.ARGB_8888, new OnImageLoadingComplete() {
                @Override
                public void onComplete(Bitmap bitmap) {
                    if (bitmap == null) {
                        callback.onComplete(null);
                        return;
                    }

                    if (released) {
                        return;
                    }

                    maskBitmapDecorator = new BitmapDecorator(bitmap, maskUrl);

                    tasksDone++;
                    // The source finished first, so sourceBitmapDecorator is set; if the mask
                    // finishes first, it only stores its decorator and waits.
                    if (tasksDone == 2) {
                        Bitmap maskedBitmap = sourceBitmapDecorator.maskBitmap(bitmap);
                        if (maskedBitmap == null) {
                            callback.onComplete(null);
                            return;
                        }
                        if (bitmap != null) {
                            // The raw mask bitmap is recycled here, since only the masked result
                            // is published.
                            bitmap.recycle();
                        }
                        sourceBitmapDecorator.recycle();
                        callback.onComplete(maskedBitmap);
                    } else {
                        if (maskUrl == null) {
                            bitmap = ThumbnailUtils.extractThumbnail(sourceBitmapDecorator.getBitmap(), (int) (deviceHeight * 0.7f), deviceHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                            callback.onComplete(bitmap);
                        }
                    }
                }
            });
        }

        if (maskUrl != null) {
            // Both tasks run on the shared thread pool, so the two downloads proceed in parallel
            // rather than queued one after the other.
            maskTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, maskUrl);
        }

        sourceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sourceUrl);
    }
    /**
     * Doubling stops once either half dimension, divided by the sample size, would fall to the
     * requested size or below. The result is therefore the largest power of two that still leaves
     * both decoded dimensions above the request. An image already within the request returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public Picture getPicture() {
        return picture;
    }
}
