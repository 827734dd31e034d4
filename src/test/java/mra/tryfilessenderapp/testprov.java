package mra.tryfilessenderapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test stand-in for the other apps on the phone: files to share (with a display name and a size)
 * and the file manager's folder tree that the receiver writes into, all in one folder. It answers
 * DocumentsContract's Uris and calls itself, as Robolectric hands a DocumentsProvider only the
 * old query form, which that class refuses.
 */
public class testprov extends ContentProvider {
    static final String AUTH = "mra.tryfilessenderapp.testdocs";
    static File dir;

    static void register(File d) {
        dir = d;
        // Content resolver calls for Uris with AUTH reach this provider from here on.
        Robolectric.setupContentProvider(testprov.class, AUTH);
    }

    static Uri put(String name, byte[] data) throws IOException {
        try (FileOutputStream os = new FileOutputStream(new File(dir, name))) {
            os.write(data);
        }
        // The document id is the file name, so query, openFile and call map ids straight to files
        // in dir.
        return DocumentsContract.buildDocumentUri(AUTH, name);
    }

    static Uri tree() {
        // The tree's root id is "root"; its children are every file in dir.
        return DocumentsContract.buildTreeDocumentUri(AUTH, "root");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        // A null projection gets id, name and size.
        MatrixCursor c = new MatrixCursor(p != null ? p : new String[]{Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE});
        // A children Uri lists every file in dir as its own document; any other Uri answers for
        // its one id.
        String[] ids = uri.getPath().endsWith("/children") ? dir.list() : new String[]{DocumentsContract.getDocumentId(uri)};
        for (String id : ids) {
            File f = new File(dir, id);
            // A file that does not exist shows with size 0.
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                    .add(Document.COLUMN_SIZE, f.length());
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode string is parsed, so resp's "wt" truncates the file.
        return ParcelFileDescriptor.open(new File(dir, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    /** DocumentsContract.createDocument: a new file in the folder, and its Uri under "uri" */
    @Override
    public Bundle call(String method, String arg, Bundle in) {
        // The method and the parent are ignored: every call is taken as createDocument into dir.
        String name = in.getString(Document.COLUMN_DISPLAY_NAME);
        try {
            // An existing file of that name is left as it is.
            new File(dir, name).createNewFile();
        } catch (IOException e) {
            // A failed create returns no Bundle.
            return null;
        }
        Bundle out = new Bundle();
        out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(tree(), name));
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues v) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] a) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues v, String s, String[] a) {
        return 0;
    }
}
