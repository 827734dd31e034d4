package mra.tryfilessenderapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** job 9, and job 2's folder: resp receives what the sharing screens offer on 127.0.0.1 */
public class respTest extends sharing {

    /** resp's screen once it is done with respinf */
    static String receive(String respinf) throws Exception {
        ActivityController<resp> c = Robolectric.buildActivity(resp.class, new Intent().putExtra("respinf", respinf)).setup();
        TextView rtv = c.get().findViewById(R.id.rtv);
        // Polls until rtv's text no longer starts with "receiving", i.e. until the posted result
        // has replaced it.
        th.until(() -> !rtv.getText().toString().startsWith("receiving"));
        c.destroy();
        return rtv.getText().toString();
    }

    static byte[] received(Context cx, String name) throws Exception {
        return Files.readAllBytes(new File(cx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name).toPath());
    }

    @Test
    public void job9_one_file_by_its_link() throws Exception {
        byte[] data = th.bytes(3000);
        Activity a = start(shareone.class, send(testprov.put("a b.txt", data)));
        // Three parts make resp do one whole-file download.
        assertEquals("received a b.txt (3000 bytes)", receive("1/127.0.0.1:" + port + "/" + pw).trim());
        assertArrayEquals(data, received(a, "a b.txt"));
    }

    @Test
    public void job9_big_file_by_its_onebig_link() throws Exception {
        // This size makes shareone offer the onebig link; inftxt() supplies it with the ip swapped
        // for 127.0.0.1.
        byte[] data = th.bytes(10000001);
        Activity a = start(shareone.class, send(testprov.put("big.bin", data)));
        assertEquals("received big.bin (10000001 bytes)", receive(inftxt()).trim());
        assertArrayEquals(data, received(a, "big.bin"));
    }

    @Test
    public void job9_two_files_by_the_mult_qr_text() throws Exception {
        byte[] x = th.bytes(3000), y = th.bytes(5000);
        Activity a = start(sharemult.class, sendMult(testprov.put("x.bin", x), testprov.put("y.bin", y)));
        // The /mult link makes resp fetch the list itself.
        receive("1/127.0.0.1:" + port + "/" + pw + "/mult");
        assertArrayEquals(x, received(a, "x.bin"));
        assertArrayEquals(y, received(a, "y.bin"));
    }

    @Test
    public void job9_typed_list_received_twice_replaces_the_files() throws Exception {
        byte[] x = th.bytes(3000), y = th.bytes(5000);
        Activity a = start(sharemult.class, sendMult(testprov.put("x.bin", x), testprov.put("y.bin", y)));
        // recv's trim drops the trailing newline before splitting.
        String lst = inftxt() + "\n"; // as before_resp hands it on
        receive(lst);
        // Receiving again gives the same text, and the saved files are replaced rather than added.
        assertEquals("received x.bin (3000 bytes)\nreceived y.bin (5000 bytes)\n", receive(lst));
        assertArrayEquals(x, received(a, "x.bin"));
        assertArrayEquals(y, received(a, "y.bin"));
    }

    @Test
    public void job9_failures_are_shown() throws Exception {
        start(shareone.class, send(testprov.put("a.txt", th.bytes(10))));
        // "/x" before the password misses the password route, so the server answers 404.
        assertEquals("ERROR\nfile not received: 404", receive("1/127.0.0.1:" + port + "/x" + pw));
        assertTrue(receive("1/127.0.0.1:" + th.closedPort() + "/" + pw + "/mult").startsWith("ERROR"));
        // "hello" has fewer than three parts.
        assertTrue(receive("hello").startsWith("ERROR\nthis is not a link of the app"));
    }

    @Test
    public void job2_chosen_folder_is_kept_and_receives_files() throws Exception {
        ActivityController<MainActivity> m = Robolectric.buildActivity(MainActivity.class).setup();
        m.get().findViewById(R.id.selectstbt).performClick();
        ShadowActivity sa = shadowOf(m.get());
        Intent pick = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(testprov.tree()));
        m.destroy();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Reading the private field of a newly built activity shows the chosen folder was stored
        // and restored, not only held in memory.
        Field kept = MainActivity.class.getDeclaredField("selectedFolderUri");
        kept.setAccessible(true);
        assertEquals(testprov.tree(), kept.get(again));

        byte[] data = th.bytes(3000);
        start(shareone.class, send(testprov.put("a.txt", data)));
        // The provider keeps shared files and tree documents in one folder, so out is the very
        // file put() wrote; it is deleted first, so the bytes read at the end are the ones resp
        // wrote through doc and place.
        File out = new File(tf.getRoot(), "a.txt");
        out.delete();
        receive("1/127.0.0.1:" + port + "/" + pw);
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
    }
}
