package mra.tryfilessenderapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, as Android's launcher does: MainActivity by its
 * MAIN/LAUNCHER intent. Prints the labels on its screen and saves the screen to target/MainActivity.png.
 * Run by the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class start {
    @Test
    public void launch() throws Exception {
        // An explicit class name with MAIN and LAUNCHER, as a launcher sends it.
        Intent in = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("mra.tryfilessenderapp", "mra.tryfilessenderapp.MainActivity");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, in).setup().get();
        View root = a.getWindow().getDecorView();
        System.out.println("MainActivity: " + a.getTitle());
        labels(root);
        // The bitmap takes the laid-out size of the decor view; NATIVE graphics mode makes draw
        // produce real pixels.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // A relative path: the target folder must exist in the working folder, or this throws
        // FileNotFoundException.
        try (FileOutputStream os = new FileOutputStream("target/MainActivity.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screen saved to target/MainActivity.png");
    }

    private void labels(View v) {
        // isShown skips hidden views and views under a hidden parent.
        if (v instanceof TextView && v.isShown()) {
            System.out.println("  [" + ((TextView) v).getText() + "]");
        }
        // Depth-first, so labels print in layout order.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                labels(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
