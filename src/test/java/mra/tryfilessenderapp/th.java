package mra.tryfilessenderapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** test helpers: requests to 127.0.0.1 and waiting for the app's background work */
class th {
    /** the status code, then the body, of GET http://127.0.0.1:{port}{path} */
    static Object[] get(int port, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        int code = c.getResponseCode();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // getInputStream throws for status 400 and above, so an error's body is read from the
        // error stream.
        try (InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            is.transferTo(bo);
        }
        return new Object[]{code, bo.toByteArray()};
    }

    static String text(int port, String path) throws Exception {
        return new String((byte[]) get(port, path)[1], "UTF-8");
    }

    /** the value after "{key}:  " in a sharing screen's details */
    static String shown(CharSequence details, String key) {
        // The value stops at the first whitespace.
        Matcher m = Pattern.compile(key + ":  (\\S+)").matcher(details);
        if (!m.find()) throw new AssertionError(key + " not shown in: " + details);
        return m.group(1);
    }

    /** a port on 127.0.0.1 where nothing listens */
    static int closedPort() throws Exception {
        // Port 0 picks a free port, and closing the socket leaves it unbound.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Seeding with n gives the same bytes for the same length, so a test can rebuild the
        // expected content.
        new Random(n).nextBytes(b);
        return b;
    }

    /** runs the main looper until c holds, for up to 60 s */
    static void until(BooleanSupplier c) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling delivers callbacks posted to the main thread, and the sleep lets background
            // threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
