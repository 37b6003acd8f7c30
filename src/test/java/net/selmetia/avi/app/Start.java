/*
 * Launches MainActivity through its whole start-up as Android would and makes it visible, then
 * prints the title and, for each step row, its two text lines, image names and length. It then
 * draws the whole window into a bitmap and writes it to target/screen.png. Native graphics mode
 * makes this a real drawing rather than a blank bitmap.
 */
package net.selmetia.avi.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: Robolectric launches MainActivity as Android does; run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        System.out.println("Title: " + activity.getTitle());
        LinearLayout steps = activity.findViewById(R.id.stepsLayout);
        for (int i = 0; i < steps.getChildCount(); i++) {
            View step = steps.getChildAt(i);
            System.out.println("Step " + (i + 1) + ": " + MainActivityTest.text(step, R.id.step_text) + " " + MainActivityTest.text(step, R.id.step_text_2nd_line)
                    + ", image " + image(activity, step, R.id.step_image) + ", partiality " + image(activity, step, R.id.step_partiality)
                    + ", length " + ((NumberPicker) step.findViewById(R.id.step_length)).getValue());
        }
        View screen = activity.getWindow().getDecorView();
        // The decor view has been laid out by this point, so its width and height are nonzero.
        // createBitmap throws on a zero size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Writing fails if the target directory does not exist, because FileOutputStream does not
        // create folders.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }

    private static String image(MainActivity activity, View step, int id) {
        int image = MainActivityTest.image(step, id);
        // An id of 0 means the step has no image. Any other id is printed as its resource entry
        // name, such as right_in.
        return image == 0 ? "none" : activity.getResources().getResourceEntryName(image);
    }
}
