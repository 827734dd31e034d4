/*
 * Tests shareone and sharemult as HTTP servers on the port and under the password their screens
 * show. th.get returns the status in r[0] and the body bytes in r[1]. The tests cover whole-file
 * serving, the onebig link with ranged reads, the list of several files with reads by index,
 * parallel requests, and the answers for clamped, refused and unknown routes.
 */
package mra.tryfilessenderapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** jobs 4, 5 and 6: the sharing screens and their file server, reached on 127.0.0.1 */
public class shareTest extends sharing {
    @Test
    public void job4_small_file_is_served_whole_behind_its_password() throws Exception {
        byte[] data = th.bytes(3000);
        start(shareone.class, send(testprov.put("a b.txt", data)));
        Object[] r = th.get(port, "/" + pw);
        assertEquals(200, r[0]);
        assertArrayEquals(data, (byte[]) r[1]);
        // Any path that does not match the password gets 404 with the body "check password".
        r = th.get(port, "/x" + pw);
        assertEquals(404, r[0]);
        assertEquals("check password", new String((byte[]) r[1]));
    }

    @Test
    public void job4_file_without_a_display_name_is_served_under_its_uri_name() throws Exception {
        byte[] data = th.bytes(3000);
        File f = tf.newFile("c.txt");
        Files.write(f.toPath(), data);
        // A file Uri has no provider row, so the shown name comes from the Uri's last segment,
        // c.txt.
        Activity a = start(shareone.class, send(Uri.fromFile(f)));
        assertTrue(((TextView) a.findViewById(R.id.tvn)).getText().toString().startsWith("file c.txt is available"));
        assertArrayEquals(data, (byte[]) th.get(port, "/" + pw)[1]);
    }

    @Test
    public void job4_big_file_gets_the_onebig_link_and_is_served_by_ranges() throws Exception {
        byte[] data = th.bytes(10000001);
        Activity a = start(shareone.class, send(testprov.put("big.bin", data)));
        assertTrue(((TextView) a.findViewById(R.id.tvn)).getText().toString().startsWith("file is too big"));
        // The list text ends with the onebig part: the hex of the name, then the size.
        assertTrue(th.text(port, "/" + pw + "/inftxt").endsWith(":" + port + "/" + pw + "/onebig/"
                + new pscr().textToHex("big.bin") + "/10000001"));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // Reads of 4000000 bytes start at 0, 4000000 and 8000000; the last one returns the
        // remaining 2000001 bytes, and each answer must be 206.
        while (got.size() < data.length) {
            Object[] r = th.get(port, "/" + pw + "/rang/" + got.size() + "/4000000");
            assertEquals(206, r[0]);
            got.write((byte[]) r[1]);
        }
        assertArrayEquals(data, got.toByteArray());
    }

    @Test
    public void job5_several_files_are_listed_and_served_by_index() throws Exception {
        byte[] a = th.bytes(3000), b = th.bytes(5000);
        start(sharemult.class, sendMult(testprov.put("a.bin", a), testprov.put("b.bin", b)));
        // Entries are index, name and size on separate lines, joined by "/".
        assertTrue(th.text(port, "/" + pw + "/inftxt").endsWith(":" + port + "/" + pw + "/0\na.bin\n3000/1\nb.bin\n5000"));
        assertArrayEquals(a, (byte[]) th.get(port, "/" + pw + "/mrang/0/0/3000")[1]);
        assertArrayEquals(b, (byte[]) th.get(port, "/" + pw + "/mrang/1/0/5000")[1]);
    }

    @Test
    public void job5_parallel_requests_each_get_their_own_file() throws Exception {
        byte[] a = th.bytes(3000), b = th.bytes(5000);
        start(sharemult.class, sendMult(testprov.put("a.bin", a), testprov.put("b.bin", b)));
        // 1000 requests on 32 threads alternate between index 0 and 1; each must get the first
        // 1000 bytes of its own file, so parallel requests are not mixed between files.
        ExecutorService ex = Executors.newFixedThreadPool(32);
        Future<?>[] fs = new Future<?>[1000];
        for (int i = 0; i < fs.length; i++) {
            int k = i % 2;
            fs[i] = ex.submit(() -> th.get(port, "/" + pw + "/mrang/" + k + "/0/1000")[1]);
        }
        for (int i = 0; i < fs.length; i++) assertArrayEquals(Arrays.copyOf(i % 2 == 0 ? a : b, 1000), (byte[]) fs[i].get());
        ex.shutdown();
    }

    @Test
    public void job6_routes_clamp_refuse_and_miss() throws Exception {
        byte[] a = th.bytes(3000);
        start(sharemult.class, sendMult(testprov.put("a.bin", a)));
        // From 2990, a request for 100 bytes is clamped to the 10 that remain.
        assertArrayEquals(Arrays.copyOfRange(a, 2990, 3000), (byte[]) th.get(port, "/" + pw + "/mrang/0/2990/100")[1]);
        // A start at the file's end is refused with 416.
        assertEquals(416, th.get(port, "/" + pw + "/mrang/0/3000/10")[0]);
        // Index 1 in a list of one file, and a start that is not a number, both give 500.
        assertEquals(500, th.get(port, "/" + pw + "/mrang/1/0/10")[0]);
        assertEquals(500, th.get(port, "/" + pw + "/mrang/0/x/10")[0]);
        assertEquals(404, th.get(port, "/" + pw + "/nothing")[0]);
    }
}
