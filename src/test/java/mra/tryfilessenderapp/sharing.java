package mra.tryfilessenderapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

/** what the tests of sending and receiving share: the other app's files and a started sharing screen */
@RunWith(RobolectricTestRunner.class)
public abstract class sharing {
    /**
     * This folder holds testprov's files and is also the tree that resp writes into.
     */
    @Rule
    public TemporaryFolder tf = new TemporaryFolder();
    ActivityController<? extends Activity> ctl;
    int port;
    String pw;

    @Before
    public void prov() {
        // Registered before each test, so the provider points at this test's own folder.
        testprov.register(tf.getRoot());
    }

    @After
    public void close() {
        // The started sharing screen is destroyed after each test.
        if (ctl != null) ctl.destroy();
    }

    /** starts a sharing screen, checks that it shows ip, port, password and a QR code, and keeps port and password */
    Activity start(Class<? extends Activity> c, Intent in) {
        ctl = Robolectric.buildActivity(c, in).setup();
        Activity a = ctl.get();
        CharSequence d = ((TextView) a.findViewById(R.id.afterim)).getText();
        // The shown ip must equal shareone.getIPAddress(true).
        assertEquals(shareone.getIPAddress(true), th.shown(d, "ip"));
        // Port and password are read from the screen, so later requests use what a user would
        // type.
        port = Integer.parseInt(th.shown(d, "port"));
        pw = th.shown(d, "password");
        assertTrue(((ImageView) a.findViewById(R.id.imv)).getDrawable() instanceof BitmapDrawable);
        return a;
    }

    static Intent send(Uri u) {
        return new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, u);
    }

    static Intent sendMult(Uri... us) {
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(us)));
    }

    /** the server's info text with the shown ip replaced by 127.0.0.1 */
    String inftxt() throws Exception {
        // The text names the device's ip, but the tests reach the server on 127.0.0.1.
        return th.text(port, "/" + pw + "/inftxt").replace(shareone.getIPAddress(true) + ":", "127.0.0.1:");
    }
}
