/*
 * Builds the launcher screen under Robolectric with native graphics, so the window can really be
 * drawn into a bitmap and saved as PNG. print walks the view tree depth first, indenting two
 * spaces per level. main runs the single test through JUnitCore outside any build tool, prints
 * each failure's trace and turns the outcome into the process exit status.
 */
package org.galvovo.android.easybrowser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start command (not a test: surefire skips this name). It starts the service stand-in,
 * opens the launcher screen, prints its view tree and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestSupport {

    @Test
    public void start() throws Exception {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // The bitmap takes the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/start.png (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    private static void print(View v, String indent) {
        // An invisible or gone view is skipped along with all of its children.
        if (v.getVisibility() != View.VISIBLE)
            return;
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        // Only positive ids are named, so View.NO_ID (-1) is never looked up in the resources.
        String id = v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure f : result.getFailures())
            System.out.println(f.getTrace());
        // Exit status 0 on success and 1 on any failure, so a calling script can test the result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
