/*
 * Runs the main screen, which has four buttons. One button starts or stops an embedded HTTP server
 * (MyNanoHTTPD on port 8080). One opens the system folder picker and keeps the chosen tree URI in
 * the SAF_Prefs store, with persistable read/write access. One opens a multi-file picker and
 * passes the chosen URIs to sharemult. One opens before_resp. On creation the saved folder URI is
 * reloaded, and it is kept only if its access grant can still be taken; otherwise the stored entry
 * is removed. The server is stopped when the activity is destroyed.
 */
package mra.tryfilessenderapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivitySAF";
    /**
     * saveFolderUri and loadFolderUri share this store and key, and both constants are
     * package-visible, so other classes in the package can read the same entry.
     */
    static final String PREFS_NAME = "SAF_Prefs";
    static final String KEY_SELECTED_FOLDER_URI = "selectedFolderUri";


    Button sbt, selectbt, selectflsbt;
    MyNanoHTTPD nanoHTTPD;

    /**
     * Set from the folder picker result or from loadFolderUri at creation; it stays null when
     * nothing was chosen or the saved grant could not be taken again.
     */
    private Uri selectedFolderUri = null;
    private ActivityResultLauncher<Uri> folderPickerLauncher;

    private ActivityResultLauncher<String[]> filesPickerLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Writes vers=1 into the default preferences, a store separate from SAF_Prefs, on every
        // creation of the activity.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt("vers", 1);
        editor.apply();
        // Restores the folder chosen in an earlier run, or drops it and warns the user if access
        // to it was lost.
        loadFolderUri();

        sbt = findViewById(R.id.sbt);
        // One server object lives as long as the activity, and the toggle below starts and stops
        // this same instance.
        nanoHTTPD = new MyNanoHTTPD();

        sbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The direction of the toggle comes from isAlive, so the label follows the real
                // server state. A failed start, for example when port 8080 is already bound, shows
                // a toast and leaves the label unchanged.
                if (nanoHTTPD != null && nanoHTTPD.isAlive()) {
                    try {
                        nanoHTTPD.stop();
                        Toast.makeText(MainActivity.this, "server stopped successfully", Toast.LENGTH_LONG).show();
                        sbt.setText("Start Server");
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "an error was happened", Toast.LENGTH_LONG).show();
                    }

                } else {
                    try {
                        nanoHTTPD.start();
                        Toast.makeText(MainActivity.this, "server started successfully", Toast.LENGTH_LONG).show();
                        sbt.setText("stop server");
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "server can't be oppened'", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        
        // Both launchers are registered inside onCreate because the Activity Result API requires
        // registration before the activity is started. The callback gets null or an empty list
        // when the user backs out.
        filesPickerLauncher = registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), uris -> {
            if (uris != null && !uris.isEmpty()) {


                Intent intent = new Intent(getApplicationContext(), sharemult.class);

                // The list is copied into an ArrayList because putParcelableArrayListExtra takes
                // that type; sharemult receives it under the selectedFiles key.
                intent.putParcelableArrayListExtra("selectedFiles", new ArrayList<>(uris));
                startActivity(intent);

            } else {
                Toast.makeText(this, "No files selected.", Toast.LENGTH_SHORT).show();
            }
        });

            // The lambda parameter shadows the field of the same name, so the field is assigned
            // through an explicit this.
            folderPickerLauncher = registerForActivityResult(
                    new ActivityResultContracts.OpenDocumentTree(),
                    selectedFolderUri -> {
                        if (selectedFolderUri != null) {


                            // Taking the persistable grant keeps read and write access across app
                            // restarts, which loadFolderUri depends on when it reuses the saved
                            // string.
                            getContentResolver().takePersistableUriPermission(selectedFolderUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            this.selectedFolderUri = selectedFolderUri;


                            saveFolderUri(selectedFolderUri);


                            Toast.makeText(this, "Folder selected: " +  selectedFolderUri.getPath(), Toast.LENGTH_LONG).show();
                            Log.d(TAG, "Selected Folder URI: " +  selectedFolderUri.toString());


                        } else {
                            Toast.makeText(this, "Folder selection cancelled.", Toast.LENGTH_SHORT).show();
                        }
                    });



        selectbt = findViewById(R.id.selectstbt);
        selectbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    openFolderPicker();

            }
        });


            selectflsbt = findViewById(R.id.selectflsbt);
            selectflsbt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    filesPickerLauncher.launch(new String[]{"*/*"});

                }
            });


        Button gotorspbt = findViewById(R.id.gotorspbt);
        gotorspbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), before_resp.class);
                startActivity(intent);

            }
        });
        

    }

        @Override
    protected void onDestroy() {

        if (nanoHTTPD != null) {
            // stop is called here even if the server was never started or was already stopped by
            // the toggle.
            nanoHTTPD.stop();
        }
        super.onDestroy();
    }




    private void saveFolderUri(Uri uri) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The URI is stored in its string form, and loadFolderUri turns it back into a Uri with
        // Uri.parse.
        editor.putString(KEY_SELECTED_FOLDER_URI, uri.toString());
        editor.apply();
    }


    private void loadFolderUri() {

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String savedUriString = prefs.getString(KEY_SELECTED_FOLDER_URI, null);

        if (savedUriString != null) {
            Uri persistedUri = Uri.parse(savedUriString);

            // A saved string alone is not enough: the URI is kept only if its grant can be taken
            // again. Otherwise the entry is removed, so the warning appears once and not on every
            // launch.
            if (checkUriPermissions(persistedUri)) {
                selectedFolderUri = persistedUri;
                Log.d(TAG, "Loaded persistent folder URI: " + selectedFolderUri.toString());

            } else {


                selectedFolderUri = null;
                prefs.edit().remove(KEY_SELECTED_FOLDER_URI).apply(); // Clean up invalid URI
                Toast.makeText(this, "Saved folder access lost. Please re-select folder.", Toast.LENGTH_LONG).show();
                Log.w(TAG, "Persistable URI permissions lost for: " + persistedUri.toString());
            }
        }
    }


    private boolean checkUriPermissions(Uri uri) {

        try {

            // Taking the grant again succeeds while the app still holds it. If the grant was
            // revoked or never held, a SecurityException is thrown and mapped to false.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return true;
        } catch (SecurityException e) {

            Log.e(TAG, "SecurityException while checking URI permissions: " + e.getMessage());
            return false;
        }

    }

    private void openFolderPicker() {
        // Passing null means the folder picker is given no suggested starting location.
        folderPickerLauncher.launch(null);

    }




}
