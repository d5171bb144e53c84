package com.lorlevik.thingbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import com.lorlevik.stubs.server.ExperienceServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not a test): starts the app as Android does, prints what the user
 * now sees and writes a picture of the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A 1080x1920 screen, the size of the picture.
@Config(qualifiers = "w1080dp-h1920dp")
public class AppStart {

    @Test
    public void start() throws IOException {
        // The app's fixed hosts (experience.example, gallery.example, ...) are this machine in a run
        // (see the pom), and the stand-in serves them on 443; its plain HTTP port is a free one.
        ExperienceServiceStandIn server = ExperienceServiceStandIn.start(0, 443, new File("stubs/server/content"));
        try {
            show();
        } finally {
            server.stop();
        }
    }

    private void show() throws IOException {
        MainActivity activity = AppHost.start().get();
        // The first tab loads its list from the stand-in in the background.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " is shown");
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                System.out.println("shown: " + fragment.getClass().getSimpleName());
            }
        }
        if (activity.getSupportActionBar() != null) {
            System.out.println("toolbar: " + activity.getSupportActionBar().getTitle());
        }
        View root = activity.getWindow().getDecorView();
        printVisible(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("app.buildDir", "target"), "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    private static void printVisible(View view) {
        if (!view.isShown()) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof Button || view instanceof ImageButton) {
            CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
            System.out.println("button: " + id + (label != null ? " \"" + label + "\"" : ""));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + id + " \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printVisible(group.getChildAt(i));
            }
        }
    }
}
