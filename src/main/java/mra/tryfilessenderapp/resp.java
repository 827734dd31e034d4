/*
 * Receives files offered by a sender, from the link text passed in as "respinf". onCreate runs
 * recv on one background thread and posts the returned text to rtv on the main thread. recv splits
 * the link and picks one of three paths: one whole download, ranged pulls for one big file, or
 * ranged pulls for each entry of a list. Every path downloads into the cache folder tmp, which
 * clear empties first. place then copies the file into the chosen folder (found or made by doc) or
 * the app's Downloads folder, and deletes the temporary copy.
 */
package mra.tryfilessenderapp;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives what a sender offers. "respinf" holds a scanned QR text or a fetched inftxt:
 * {vers}/{ip}:{port}/{pw}                            one file (shareone)
 * {vers}/{ip}:{port}/{pw}/onebig/{hex name}/{size}  one big file by /rang/ requests (shareone)
 * {vers}/{ip}:{port}/{pw}/mult                       the list at /{pw}/inftxt (sharemult)
 * {vers}/{ip}:{port}/{pw}/{index}\n{name}\n{size}/... each file by /mrang/ requests (sharemult)
 * Files go into the folder chosen in MainActivity, or else into the app's Download folder.
 */
public class resp extends AppCompatActivity {
    /**
     * Upper bound of bytes asked for per range request; for 10000001 bytes with full answers, the
     * tenth request starts at 9 × 1048576 = 9437184.
     */
    private static final long CHUNK = 1048576;
    TextView rtv;
    /**
     * Tree Uri of the folder chosen in MainActivity, or null, which sends files to the app's
     * Downloads folder instead.
     */
    Uri fldr;
    /**
     * Scratch folder under the cache dir; downloads land here before place copies them out.
     */
    File tmp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resp_l);
        rtv = findViewById(R.id.rtv);
        String inf = getIntent().getStringExtra("respinf");
        String fs = getSharedPreferences(MainActivity.PREFS_NAME, MODE_PRIVATE).getString(MainActivity.KEY_SELECTED_FOLDER_URI, null);
        if (fs != null) fldr = Uri.parse(fs);
        tmp = new File(getCacheDir(), "rcv");

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The network work must stay off the main thread, so only the final text is handed back
        // through mainHandler.
        executorService.execute(() -> {
            String rs;
            try {
                // A missing extra becomes "", which fails recv's format check and yields the "not
                // a link" error rather than a NullPointerException.
                rs = recv(inf == null ? "" : inf);
            } catch (Exception e) {
                rs = "ERROR\n" + e.toString();
            }
            String res = rs;
            mainHandler.post(() -> {
                rtv.setText(res);
                // The check looks for ERROR anywhere, so a list in which only one file failed
                // still raises the toast.
                if (res.contains("ERROR")) {
                    Toast.makeText(resp.this, "an error was happened", Toast.LENGTH_LONG).show();
                }
            });
        });
        // shutdown lets the queued task finish and then ends the thread.
        executorService.shutdown();
    }

    String recv(String inf) throws IOException {
        pscr cl = new pscr();
        String[] p = inf.trim().split("/", 4);
        if (p.length < 3 || !p[0].matches("\\d+") || !p[1].contains(":")) {
            return "ERROR\nthis is not a link of the app:\n" + inf;
        }
        // clpw strips whitespace left in the password part, such as a trailing newline.
        String base = "http://" + p[1] + "/" + cl.clpw(p[2]);
        if (p.length == 3) {
            // Emptying tmp first is what lets listFiles afterwards expect exactly the one
            // downloaded file, whatever name the download gave it.
            clear();
            int code = dataGeter.fetchAndSaveFileInDirectory(base, tmp);
            File[] got = tmp.listFiles();
            // A wrong password, for example, comes back as "ERROR\nfile not received: 404".
            if (code != HttpURLConnection.HTTP_OK || got == null || got.length != 1) {
                return "ERROR\nfile not received: " + code;
            }
            return place(got[0]);
        }
        String rest = p[3];
        if (rest.startsWith("onebig/")) {
            String[] q = rest.split("/");
            // q is "onebig", the hex name and the size; ranges are asked for under base +
            // "/rang/".
            return pull(base + "/rang/", cl.hexToText(q[1]), Long.parseLong(q[2]));
        }
        if (rest.equals("mult")) {
            String lst = dataGeter.fetchTextContent(base + "/inftxt");
            if (lst == null) {
                return "ERROR\ncan't get the list of files";
            }
            // The fetched list has the same layout as a link, so its fourth part holds the
            // entries; with fewer parts rest is empty and the loop below finds nothing.
            String[] lp = lst.trim().split("/", 4);
            rest = lp.length == 4 ? lp[3] : "";
        }
        StringBuilder sb = new StringBuilder();
        // "0\na.bin\n3000/1\nb.bin\n5000" gives two pulls, /mrang/0/ for a.bin of 3000 bytes and
        // /mrang/1/ for b.bin of 5000; entries without exactly three lines are skipped.
        for (String fl : rest.split("/")) {
            String[] e = fl.split("\n");
            if (e.length == 3) {
                sb.append(pull(base + "/mrang/" + e[0] + "/", e[1], Long.parseLong(e[2]))).append("\n");
            }
        }
        return sb.length() == 0 ? "ERROR\nno files in:\n" + inf : sb.toString();
    }

    /** appends ranges of up to CHUNK bytes from pre + {start}/{length} until size bytes are in */
    String pull(String pre, String name, long size) throws IOException {
        // Clearing first means f starts empty, so no earlier partial file is appended to; getName
        // keeps only the last part of the sent name.
        clear();
        File f = new File(tmp, new File(name).getName());
        // Starting at 206 lets the loop make its first request; any answer other than 206 ends it.
        int code = HttpURLConnection.HTTP_PARTIAL;
        while (f.length() < size && code == HttpURLConnection.HTTP_PARTIAL) {
            // Each range starts at the bytes already on disk, so progress follows what was
            // actually appended.
            code = dataGeter.appendContentToFile(pre + f.length() + "/" + CHUNK, f);
        }
        if (f.length() < size) {
            return "ERROR\n" + name + " not received: " + code;
        }
        return place(f);
    }

    /** empties the download folder, so that a file received again replaces the old one */
    void clear() {
        // mkdirs makes the folder on first use; only files directly inside are deleted.
        tmp.mkdirs();
        File[] old = tmp.listFiles();
        if (old != null) for (File o : old) o.delete();
    }

    /** copies a received file into the receive folder */
    String place(File f) throws IOException {
        String name = f.getName();
        // Name and length are read before the copy, since f is deleted afterwards.
        long n = f.length();
        OutputStream os;
        if (fldr != null) {
            // doc reuses an existing document of that name, and mode "wt" truncates it, so a
            // second receive replaces the file instead of adding one.
            os = getContentResolver().openOutputStream(doc(name), "wt");
        } else {
            File dl = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            dl.mkdirs();
            os = new FileOutputStream(new File(dl, name));
        }
        // Assigning os to o puts it in the try-with-resources, so both streams close even when the
        // copy fails.
        try (InputStream is = new FileInputStream(f); OutputStream o = os) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                o.write(buf, 0, len);
            }
        }
        f.delete();
        return "received " + name + " (" + n + " bytes)";
    }

    /** the document of that name in the chosen folder, made when there is none */
    Uri doc(String name) throws IOException {
        // Lists the chosen folder's direct children with id and display name, in that column
        // order, and returns the first exact name match.
        String tid = DocumentsContract.getTreeDocumentId(fldr);
        try (Cursor c = getContentResolver().query(DocumentsContract.buildChildDocumentsUriUsingTree(fldr, tid),
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                if (name.equals(c.getString(1))) {
                    return DocumentsContract.buildDocumentUriUsingTree(fldr, c.getString(0));
                }
            }
        }
        // With no match, a new document of that name is created in the tree's root with a generic
        // binary type.
        return DocumentsContract.createDocument(getContentResolver(),
                DocumentsContract.buildDocumentUriUsingTree(fldr, tid), "application/octet-stream", name);
    }
}
