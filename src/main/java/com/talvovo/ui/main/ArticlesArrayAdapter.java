package com.talvovo.ui.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdView;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.talvovo.Config;
import com.talvovo.R;
import com.talvovo.activities.ArticleActivity;
import com.talvovo.activities.MainActivity;
import com.talvovo.fedex.FacebookAuth;
import com.talvovo.models.blog.Article;
import com.talvovo.models.blog.Picture;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ArticlesArrayAdapter extends BaseAdapter {
    private static final int FIRST_PAGE = 1;
    private static final int PAGE_LENGTH = 20;
    private static final int WATERMARK_ALPHA = 50;
    private static final int WATERMARK_SIZE = 20;

    private AQuery aq;
    private MainActivity activity;
    private final LayoutInflater inflater;
    private ArrayList<Article> articles;

    private int imageWidth;
    private float timelineEdgeMargin;
    private AdView adView;
    /**
     * True while an appended page is being fetched; set in getView and cleared in the getPage
     * callback, so getView does not request the same page twice.
     */
    private boolean pageLoading;

    public ArticlesArrayAdapter(MainActivity activity) {
        aq = new AQuery(activity);
        this.activity = activity;
        articles = new ArrayList<Article>();
        inflater = LayoutInflater.from(activity.getApplicationContext());
        calculateImageWidth();
        getPage(FIRST_PAGE, false);
    }

    public void recalculateImageWidth() {
        calculateImageWidth();
        notifyDataSetChanged();
    }

    private void logArticleView(String title) {
        try {
            Map<String, String> map = new HashMap<String, String>();
            map.put("title", title);
            // Analytics failures are swallowed so they never stop the article from opening.
            FlurryAgent.logEvent("article", map);
        } catch (Exception e) {

        }
    }

    private void showArticleActivity(String url, String title) {
        logArticleView(title);
        Intent intent = new Intent(activity, ArticleActivity.class);
        intent.putExtra(ArticleActivity.URL, url);
        activity.startActivity(intent);
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public String getItem(int i) {
        return articles.get(i).getTitle();
    }

    @Override
    public long getItemId(int i) {
        return articles.get(i).hashCode();
    }

    // Draws the text vertically along the right edge of a copy of the bitmap
    private Bitmap waterMark(Bitmap source, String watermark, int color, int alpha, int size) {
        try {
            int w = source.getWidth();
            int h = source.getHeight();

            Bitmap result;
            // A bitmap without a config gives no format to copy, so ARGB_8888 is used instead.
            if (source.getConfig() == null) {
                result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            } else {
                result = Bitmap.createBitmap(w, h, source.getConfig());
            }
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(source, 0, 0, null);

            Paint paint = new Paint();
            paint.setColor(color);
            paint.setAlpha(alpha);
            paint.setTextSize(size);
            paint.setAntiAlias(true);
            paint.setShadowLayer(0.1F, 1F, 1F, 0xff000000);

            Path path = new Path();
            // The path runs up a vertical line size/2 pixels in from the right edge, from near the
            // bottom to the top, so the text reads upward; e.g. w=400, h=300, size=20 gives
            // (390,290) to (390,0).
            path.moveTo(w - size / 2, h - size / 2);
            path.lineTo(w - size / 2, 0);

            canvas.drawTextOnPath(watermark, path, 0, 0, paint);

            return result;
        } catch (Exception e) {
            // On any drawing failure the picture is shown without the watermark.
            return source;
        }
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {


        // Rows are recycled, so every text, listener and picture below is reset for the current
        // article.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.timeline_row, null);
        }
        final Article article = articles.get(i);

        final TextView textView = (TextView) convertView.findViewById(R.id.BlogItemTitle);
        textView.setText(article.getTitle());
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showArticleActivity(Config.URL_BASE + "/" + article.getUrl(), article.getTitle());
            }
        });

        final TextView textView1 = (TextView) convertView.findViewById(R.id.BlogItemDescription);
        textView1.setText(article.getDescription());

        textView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showArticleActivity(Config.URL_BASE + "/" + article.getUrl(), article.getTitle());
            }
        });

        LinearLayout parentImageLayout = ((LinearLayout) convertView.findViewById(R.id.BlogItemImageContainer));
        // A recycled row still holds the previous article's pictures; clearing first keeps them
        // from stacking up.
        parentImageLayout.removeAllViews();


        for (final Picture picture : article.getPics()) {
            LinearLayout imageLayout = (LinearLayout) inflater.inflate(R.layout.article_image, null);
            int imageHeight = Math.round(calculateImageHeight(picture.getW(), picture.getH()));
            final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.itemImage);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showArticleActivity(Config.URL_BASE + "/" + article.getUrl(), article.getTitle());
                }
            });


            // The height is set before loading so the row already has its final size while the
            // bitmap downloads.
            imageView.getLayoutParams().height = imageHeight;
            parentImageLayout.addView(imageLayout);

            AQUtility.post(new Runnable() {
                @Override
                public void run() {
                    BitmapAjaxCallback callback = new BitmapAjaxCallback() {

                        @Override
                        protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                            iv.setImageBitmap(waterMark(bm, picture.getCopyright(), Color.WHITE, WATERMARK_ALPHA, WATERMARK_SIZE));
                        }
                    };
                    try {
                        // The picture name is URL-encoded into the blog path; the load uses file
                        // caching but not memory caching, and the callback above does the display.
                        aq.id(imageView).image(Config.BLOG_PATH + "/" + URLEncoder.encode(picture.getName(), "UTF-8"), false, true, 0, 0, callback);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            });

        }

        Button shareButton = (Button) convertView.findViewById(R.id.shareArticle);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.share(Config.URL_BASE + "/" + article.getUrl());
            }
        });


        // Checked as each row is drawn, so paging is driven by scrolling. A page still on its
        // way is not asked for again when its row is drawn again.
        if (newPageIsNeeded(i) && !pageLoading) {
            pageLoading = true;
            getPage(getNewPageNumber(), false);
        }

        return convertView;
    }

    private int getNewPageNumber() {
        // E.g. 20 loaded articles give page 2 and 40 give page 3.
        return this.articles.size() / PAGE_LENGTH + 1;
    }

    // Loads the next page when the list is scrolled 10 items before the end of a full page
    private boolean newPageIsNeeded(int i) {
        // E.g. with 20 articles the request fires when row 10 is drawn; after a short page such as
        // 35 articles the remainder is non-zero, so loading stops.
        return (i == this.articles.size() - 10) && (this.articles.size() % PAGE_LENGTH == 0);
    }

    public void calculateImageWidth() {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        timelineEdgeMargin = activity.getResources().getDimension(R.dimen.timeline_edge_margin);
        // Pictures span the screen width minus the margin on both sides, e.g. 1080 - 2*16 = 1048
        // pixels.
        imageWidth = Math.round(size.x - 2 * timelineEdgeMargin);
    }

    public float calculateImageHeight(float width, float height) {
        // Keeps the picture's aspect ratio: with imageWidth 1048, an 800x600 picture gets 786; a
        // width of 0 makes the float division infinite.
        return imageWidth * height / width;
    }

    private void addNewArticles(ArrayList<Article> newArticles) {
        if (newArticles != null) {
            for (Article article : newArticles) {
                articles.add(article);
            }
            notifyDataSetChanged();
        }
    }

    private void updateArticles(ArrayList<Article> newArticles) {
        if (newArticles == null || newArticles.isEmpty()) {
            return;
        }

        // Sameness is judged by Article.equals on the first item only; on replacement, any pages
        // appended beyond the first are dropped.
        if (this.articles.size() == 0 || !this.articles.get(0).equals(newArticles.get(0)))
        {
            this.articles = newArticles;
            notifyDataSetChanged();
        }
    }

    private void getPage(int number, final boolean shouldBeUpdated) {
        // The session cookie is sent with every page request.
        Ion.with(activity)
                .load(Config.ARTICLES_PATH + "/" + String.valueOf(number))
                .setHeader("Cookie", FacebookAuth.getInstance().getSessionCookie())
                .as(new TypeToken<ArrayList<Article>>() {
                })
                .setCallback(new FutureCallback<ArrayList<Article>>() {
                    @Override
                    public void onCompleted(Exception e, ArrayList<Article> result) {
                        if (!shouldBeUpdated) {
                            // Cleared before the error check so that a failed page can be
                            // requested again the next time its trigger row is drawn; refresh
                            // calls leave the flag alone.
                            pageLoading = false;
                        }

                        // Errors are only printed, and the list stays as it was.
                        if (e != null) {
                            e.printStackTrace();
                            return;
                        }

                        if (!shouldBeUpdated) {
                            addNewArticles(result);
                        }
                        else
                        {
                            updateArticles(result);
                        }
                    }
                });
    }

    /**
     * Refetches page 1 in replace mode; see updateArticles.
     */
    public void update() {
        getPage(FIRST_PAGE, true);
    }
};
