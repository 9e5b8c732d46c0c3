package com.talvovo;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, as its host does it: MainActivity under Robolectric against the API stand-in,
 * run until the timeline has its first page; then a screenshot in target/ and the texts on screen.
 * Not in the default test run: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTest {

    @Test
    public void mainScreen() throws Exception {
        start();
        final ListView timeline = view(R.id.Timeline);
        waitFor("the first page of articles", () -> timeline.getAdapter().getCount() > 0);
        Thread.sleep(1000);
        waitFor("the layout", () -> true);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        printTexts(screen);
    }

    private static void printTexts(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            if (view.isShown()) {
                System.out.println(shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
