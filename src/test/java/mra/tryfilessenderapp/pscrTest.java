/*
 * Tests pscr's password and hex-name helpers and dataGeter's download into a folder, both the
 * refusal of a folder that does not exist and the file name taken from the server's
 * Content-Disposition header.
 */
package mra.tryfilessenderapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import fi.iki.elonen.NanoHTTPD;

/** job 10: password and link helpers, and dataGeter's downloads into a folder */
@RunWith(RobolectricTestRunner.class)
public class pscrTest {
    @Rule
    public TemporaryFolder tf = new TemporaryFolder();

    @Test
    public void job10_passwords_and_hex_names() {
        pscr p = new pscr();
        // Whitespace is removed everywhere in the value, not only at its ends.
        assertEquals("1.2.3.4", p.clpw(" 1.2. 3\t.4\n"));
        String pw = p.makepw(5);
        assertTrue(pw, pw.matches("[a-z0-9]{5}"));
        // Two draws of five characters from 36 match with a chance of one in 36^5 = 60466176.
        assertNotEquals(pw, p.makepw(5));
        // é takes two UTF-8 bytes, so four characters give five bytes and ten hex digits.
        assertEquals("612f20c3a9", p.textToHex("a/ é"));
        assertEquals("a/ é.txt", p.hexToText(p.textToHex("a/ é.txt")));
    }

    @Test
    public void job10_download_into_a_missing_folder_is_refused() {
        assertEquals(-2, dataGeter.fetchAndSaveFileInDirectory("http://127.0.0.1:1/x", new File("/nonexistent/dir")));
    }

    @Test
    public void job10_download_into_a_folder_takes_the_quoted_served_name() throws Exception {
        // Port 0 lets the system choose a free port; every request gets "hello" with both a quoted
        // filename and a filename* form.
        NanoHTTPD s = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession x) {
                Response r = newFixedLengthResponse("hello");
                r.addHeader("Content-Disposition", "attachment; filename=\"a b.txt\"; filename*=UTF-8''a%20b.txt");
                return r;
            }
        };
        s.start();
        File d = tf.newFolder();
        assertEquals(200, dataGeter.fetchAndSaveFileInDirectory("http://127.0.0.1:" + s.getListeningPort() + "/x", d));
        s.stop();
        // The folder ends with one file, under the quoted name.
        assertArrayEquals(new String[]{"a b.txt"}, d.list());
    }
}
