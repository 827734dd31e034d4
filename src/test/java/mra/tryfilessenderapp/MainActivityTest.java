/*
 * Robolectric tests for MainActivity's buttons: the server toggle, the folder picker, and the file
 * picker that hands its Uris to sharemult. pick builds a fresh activity, clicks a button and feeds
 * a chosen result back to the activity it started for a result.
 */
package mra.tryfilessenderapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/** jobs 1, 2 and 3: MainActivity's buttons */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void job1_test_server_starts_answers_and_stops() throws Exception {
        // setup() runs the activity through create, start and resume, so its buttons are live.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Button sbt = c.get().findViewById(R.id.sbt);
        sbt.performClick();
        assertEquals("stop server", sbt.getText().toString());
        assertEquals("server started successfully", ShadowToast.getTextOfLatestToast());
        // The server answers on port 8080 while started.
        assertEquals("<h1>HOME PAGE</h1>", th.text(8080, "/"));
        assertEquals("Hello, World!", th.text(8080, "/page"));
        sbt.performClick();
        assertEquals("Start Server", sbt.getText().toString());
        assertEquals("server stopped successfully", ShadowToast.getTextOfLatestToast());
        // After the second click nothing listens on 8080 any more, so even a connection attempt
        // throws.
        assertThrows(IOException.class, () -> th.get(8080, "/"));
        c.destroy();
    }

    /** the picker that the button starts, answered with result and data */
    private static MainActivity pick(int button, int result, Intent data) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(button).performClick();
        ShadowActivity sa = shadowOf(a);
        // receiveResult delivers the result to the activity as if the picker had finished.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, result, data);
        return a;
    }

    @Test
    public void job2_cancelled_folder_pick_is_told() {
        pick(R.id.selectstbt, Activity.RESULT_CANCELED, null);
        assertEquals("Folder selection cancelled.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job3_picked_files_go_to_sharemult() {
        Uri a = Uri.parse("content://x/1"), b = Uri.parse("content://x/2");
        Intent data = new Intent();
        // Two Uris in ClipData, the form a multiple-file pick returns them in.
        ClipData cd = ClipData.newRawUri(null, a);
        cd.addItem(new ClipData.Item(b));
        data.setClipData(cd);
        Intent in = shadowOf(pick(R.id.selectflsbt, Activity.RESULT_OK, data)).getNextStartedActivity();
        assertEquals(sharemult.class.getName(), in.getComponent().getClassName());
        // sharemult must get both Uris, in pick order, as an ArrayList under "selectedFiles".
        assertEquals(new ArrayList<>(Arrays.asList(a, b)), in.getParcelableArrayListExtra("selectedFiles"));

        // A result with neither clip data nor data counts as no files chosen.
        pick(R.id.selectflsbt, Activity.RESULT_OK, new Intent());
        assertEquals("No files selected.", ShadowToast.getTextOfLatestToast());
    }
}
