package mra.tryfilessenderapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** job 10: password and link helpers, and dataGeter's answers when it can't save */
@RunWith(RobolectricTestRunner.class)
public class pscrTest {
    @Test
    public void job10_passwords_and_hex_names() {
        pscr p = new pscr();
        assertEquals("1.2.3.4", p.clpw(" 1.2. 3\t.4\n"));
        String pw = p.makepw(5);
        assertTrue(pw, pw.matches("[a-z0-9]{5}"));
        assertNotEquals(pw, p.makepw(5));
        assertEquals("612f20c3a9", p.textToHex("a/ é"));
        assertEquals("a/ é.txt", p.hexToText(p.textToHex("a/ é.txt")));
    }

    @Test
    public void job10_download_into_a_missing_folder_is_refused() {
        assertEquals(-2, dataGeter.fetchAndSaveFileInDirectory("http://127.0.0.1:1/x", new File("/nonexistent/dir")));
    }
}
