package com.baidu.movie.moviepro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.baidu.movie.moviepro.base.activity.LoaderActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches the app as the launcher does, against the stand-in API
 * server, taps through the five home tabs and prints what each screen shows. Where Robolectric can
 * render, each screen is also written to target/screens/. Left out of the normal test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        System.out.println("API server: " + server.getBaseUrl());
        LoaderActivity activity = launch(null);
        View root = root(activity);
        String[] tabs = {"票房", "排片", "影院", "影片", "更多"};
        for (int i = 0; i < tabs.length; i++) {
            click(findText(root, tabs[i]));
            // let the page's requests come back
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                idle();
                sleep();
            }
            System.out.println("== " + tabs[i] + " ==");
            System.out.println(String.join(" | ", texts(root)));
            screenshot(root, (i + 1) + "-" + tabs[i]);
        }
    }

    private static void screenshot(View root, String name) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            File file = new File(dir, name + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("(screen written to " + file + ")");
        } catch (Throwable e) {
            System.out.println("(no screen: " + e + ")");
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
