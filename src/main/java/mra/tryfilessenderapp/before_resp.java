/*
 * Gets text for the resp screen in one of two ways and passes it under the respinf extra. In the
 * first, the three typed fields pass through cl.clpw, must all be non-empty, and form a URL. Text
 * is fetched from that URL by dataGeter.fetchTextContent on a single background thread, and the
 * outcome returns to the main thread through a Handler, which starts resp or shows an error toast.
 * In the second, a scanned QR code's contents go to resp directly. Camera permission is checked
 * before scanning and requested if missing, and the scan starts once it is granted.
 */
package mra.tryfilessenderapp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class before_resp extends AppCompatActivity {
    /**
     * Links the camera request to onRequestPermissionsResult; results with any other request code
     * are ignored there.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 100;
    Button scanqrbt, okinfbt;
    EditText ipedtxt, predtxt,pwetxt;


    /**
     * Written by the background task and reset to null at the start of each fetch; this field is
     * shared by every tap.
     */
    String inft;
    /**
     * A single thread runs fetches one at a time, in the order they were tapped; it is shut down
     * in onDestroy.
     */
    ExecutorService executorService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A failure anywhere in this block is shown as a toast, and creation then continues with
        // the code that follows.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.resp_layout);
            scanqrbt = findViewById(R.id.scanqrbt);
            scanqrbt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Scans at once when the camera is already allowed; otherwise the scan starts
                    // later from onRequestPermissionsResult if the user grants access.
                    if (hasCameraPermission()) {
                        // Check/Request Camera Permission
                        try {
                            startQrCodeScanning();
                        } catch (Exception e) {
                            Toast.makeText(activity(), e.toString(), Toast.LENGTH_LONG).show();
                        }
                            } else {
                                requestCameraPermission();
                            }

                    }
            });


        }catch(Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }


        okinfbt = findViewById(R.id.okinfbt);
        predtxt = findViewById(R.id.predtxt);
        ipedtxt = findViewById(R.id.ipedtxt);
        pwetxt = findViewById(R.id.pwetxt);
        pscr cl = new pscr();

        executorService = Executors.newSingleThreadExecutor();
        // Bound to the main looper so that work posted from the worker thread can show toasts and
        // start activities.
        Handler mainHandler = new Handler(Looper.getMainLooper());



        okinfbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each field's text goes through cl.clpw, and the three results are then checked
                // for empty strings.
                String ipv = cl.clpw(ipedtxt.getText().toString());
                String pav = cl.clpw(predtxt.getText().toString());
                String paw = cl.clpw(pwetxt.getText().toString());

                if (!(ipv.equals("")) && !(pav.equals("")) && !(paw.equals(""))) {

                    String url = "http://" + ipv + ":" + pav + "/" + paw + "/inftxt";
                    try {
                        // The outer try covers only handing the task to the executor, such as a
                        // rejection after shutdown; errors inside the task are handled there.
                        executorService.execute(() -> {

                            // drop the result of an earlier request so a failed fetch is reported
                            inft = null;
                            try {


                                // Any exception here is swallowed and leaves inft null, which the
                                // main-thread step then reports as an error.
                                inft = dataGeter.fetchTextContent(url);

                            }catch (Exception e) {

                            }
                            // the main thread reads this copy, as a second tap's task may clear inft first
                            String got = inft;
                            mainHandler.post(() -> {
                                try {
                                    // The intent is built before the null check but started only
                                    // when text was fetched; an empty string still counts as
                                    // success.
                                    Intent intent = new Intent(getApplicationContext(), resp.class);
                                    if (got == null) {
                                        Toast.makeText(activity(), "an error was happened", Toast.LENGTH_LONG).show();

                                    } else {
                                        intent.putExtra("respinf", got);
                                        startActivity(intent);
                                    }
                                }catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();

                                }

                            });

                        });
                    } catch (Exception e) {
                        Toast.makeText(activity(), "an Error happened:\n" + e.toString(), Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(activity(), "enter information before click", Toast.LENGTH_LONG).show();
                }

            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown refuses new tasks, but a queued or running fetch still finishes, so its posted
        // result can still arrive.
        executorService.shutdown();
    }

    private boolean hasCameraPermission() {
        return checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCameraPermission() {
        requestPermissions(new String[]{android.Manifest.permission.CAMERA},
                CAMERA_PERMISSION_REQUEST_CODE);
    }

    // Start QR Code Scanning
    private void startQrCodeScanning() {
        try {
            // The integrator launches the scanner for this activity, and the scan result comes
            // back through onActivityResult.
            IntentIntegrator integrator = new IntentIntegrator(before_resp.this);
            integrator.setPrompt("Scan a QR Code");
            integrator.setDesiredBarcodeFormats("QR_CODE");
            integrator.setBeepEnabled(false);
            integrator.setBarcodeImageEnabled(true);
            integrator.initiateScan();
        } catch(Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    // Handle Scan Result

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for request codes that do not belong to the scanner,
        // and those results are passed to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            // Scanned text goes to resp under the same respinf key as fetched text, with no
            // network request; null contents mean the scan was cancelled.
            if (result.getContents() != null) {

                Intent intent = new Intent(this, resp.class);
                intent.putExtra("respinf", result.getContents());
                startActivity(intent);

            } else {
                Toast.makeText(this, "Scan cancelled", Toast.LENGTH_LONG).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Handle Permission Result
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // An empty grantResults array, as when the request is interrupted, is treated the same
            // as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, start QR code scanning
                startQrCodeScanning();
            } else {
                // Permission denied
                Toast.makeText(this, "Permission denied. Cannot access camera.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Gives the anonymous listener classes the activity itself, because inside them this refers to
     * the listener.
     */
    AppCompatActivity activity() {
        return before_resp.this;
    }

}
