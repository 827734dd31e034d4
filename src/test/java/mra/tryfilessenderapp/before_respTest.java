/*
 * Tests before_resp, the screen that leads to resp, from typed ip, port and password and from a
 * scanned QR code. It extends sharing, which registers the test provider, starts a sharing screen
 * and keeps its port and password. Each path is expected to start resp with the link text in
 * "respinf"; failures show toasts.
 */
package mra.tryfilessenderapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;


/** jobs 7 and 8: before_resp opens resp from typed details or a scanned QR code */
public class before_respTest extends sharing {

    /**
     * Fills the three fields and presses the button that acts on them.
     */
    private static before_resp typed(String ip, String port, String pw) {
        before_resp b = Robolectric.buildActivity(before_resp.class).setup().get();
        ((EditText) b.findViewById(R.id.ipedtxt)).setText(ip);
        ((EditText) b.findViewById(R.id.predtxt)).setText(port);
        ((EditText) b.findViewById(R.id.pwetxt)).setText(pw);
        b.findViewById(R.id.okinfbt).performClick();
        return b;
    }

    @Test
    public void job7_typed_details_fetch_the_list_and_open_resp() throws Exception {
        // An empty port is refused with a toast, before any network use.
        typed("127.0.0.1", "", "abcde");
        assertEquals("enter information before click", ShadowToast.getTextOfLatestToast());

        // A live sharemult server with one 10-byte file gives before_resp a list to fetch.
        start(sharemult.class, sendMult(testprov.put("a.bin", th.bytes(10))));
        // Spaces around the ip and after the password must still reach the server.
        ShadowActivity sb = shadowOf(typed(" 127.0.0.1 ", String.valueOf(port), pw + " "));
        // The list is fetched off the main thread, so the test polls until an activity has been
        // started.
        th.until(() -> sb.peekNextStartedActivity() != null);
        Intent in = sb.getNextStartedActivity();
        assertEquals(resp.class.getName(), in.getComponent().getClassName());
        // resp gets the server's list text followed by one newline.
        assertEquals(th.text(port, "/" + pw + "/inftxt") + "\n", in.getStringExtra("respinf"));

        // A port with nothing listening must end in resp's error toast, after that background
        // work.
        typed("127.0.0.1", String.valueOf(th.closedPort()), pw);
        th.until(() -> "an error was happened".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void job8_scanned_code_opens_resp() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // With the permission granted, the scan button goes straight to the scanner.
        app.grantPermissions(Manifest.permission.CAMERA);
        before_resp b = Robolectric.buildActivity(before_resp.class).setup().get();
        ShadowActivity sb = shadowOf(b);
        b.findViewById(R.id.scanqrbt).performClick();
        Intent scan = sb.getNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        // The scanned text is handed to resp unchanged.
        sb.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "1/127.0.0.1:6025/abcde/mult"));
        Intent in = sb.getNextStartedActivity();
        assertEquals(resp.class.getName(), in.getComponent().getClassName());
        assertEquals("1/127.0.0.1:6025/abcde/mult", in.getStringExtra("respinf"));

        b.findViewById(R.id.scanqrbt).performClick();
        sb.receiveResult(sb.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Scan cancelled", ShadowToast.getTextOfLatestToast());

        // Denied permission makes the button ask for it; the test then answers the request as
        // denied.
        app.denyPermissions(Manifest.permission.CAMERA);
        b.findViewById(R.id.scanqrbt).performClick();
        assertEquals(Manifest.permission.CAMERA, sb.getLastRequestedPermission().requestedPermissions[0]);
        b.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied. Cannot access camera.", ShadowToast.getTextOfLatestToast());
    }
}
