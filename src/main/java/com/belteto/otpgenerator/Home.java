/*
 * Shows a list of time-based one-time passwords. It reads stored otpauth URIs from shared
 * preferences, packs them into one query string and fetches the codes from a web service.
 * refreshOTPs parses the saved lines and starts a URLRequest, whose onPostExecute fills the
 * SimpleList with "name: code" lines on the UI thread. The list is refreshed once at creation and
 * then every 30 seconds through the Handler until the activity is destroyed. Picking a file whose
 * name ends in .webotpsave replaces the stored lines and triggers an immediate refresh.
 */
package com.belteto.otpgenerator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.github.dornelio.simplefunctions.SimpleList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Home extends AppCompatActivity {
    /**
     * Holds "otp_data", the newline-separated URIs, and an optional "otp_service_url" override;
     * both the parser and the file import use it.
     */
    SharedPreferences preferences;
    SimpleList simpleList;
    ImageView uploadWebOTPSave;
    /**
     * Only results carrying this code are handled in onActivityResult; other request codes go only
     * to the superclass.
     */
    final int FILE_PICKER_REQUEST_CODE = 107;
    /**
     * Rebuilt on every successful response and cleared at the start of each refresh, so it never
     * keeps stale codes.
     */
    List<String> otps = new ArrayList<String>();
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        preferences = this.getSharedPreferences("com.example.otpgenerator", Context.MODE_PRIVATE);
        simpleList = findViewById(R.id.simpleList);
        simpleList.setItemPadding(16);

        uploadWebOTPSave = findViewById(R.id.upload);

        uploadWebOTPSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(Home.this, "Upload a *.webotpsave file", Toast.LENGTH_SHORT).show();

                // Any MIME type is offered because the extension check happens after the pick, on
                // the file's display name.
                Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
                chooseFile.setType("*/*");

                chooseFile = Intent.createChooser(chooseFile, "Choose a file");

                startActivityForResult(chooseFile, FILE_PICKER_REQUEST_CODE);
            }
        });

        refreshOTPs();
        // The runnable reposts itself, so this single post keeps a 30000 ms (30 s) cycle going;
        // the first tick lands 30 s after the immediate refresh above.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Home.this, "Refreshing OTPs...", Toast.LENGTH_SHORT).show();
                refreshOTPs();
                handler.postDelayed(this, 30000);
            }
        }, 30000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending post on this handler, which stops the self-reposting
        // refresh loop.
        handler.removeCallbacksAndMessages(null);
    }

    void refreshOTPs() {
        // The list is emptied before the request starts, so it stays empty until a response
        // arrives, and also if the request fails.
        simpleList.getData().clear();
        otps.clear();

        String otp_data = preferences.getString("otp_data", "");

        // Each stored line is an otpauth URI; they are packed into one "()"-separated, "(nl)"-terminated string
        String data = "";
        for (String otp : otp_data.split("\n")) {
            if (otp.isBlank()) {
                continue;
            }

            String secret = "";
            String issuer = "";
            String description = "";

            String[] topsplit = otp.split("\\?");
            // Only totp entries with a query part can be packed
            if (topsplit.length < 2 || topsplit[0].split("totp").length < 2) {
                continue;
            }

            String label = topsplit[0].split("totp")[1].toLowerCase().replaceAll("%20", " ");
            // The same path split on "totp/" or ":" gives "otpauth", "//", "Issuer", "alice", so
            // the last piece, "alice", is the account.
            String account = topsplit[0].split("totp/|:")[topsplit[0].split("totp/|:").length - 1].replaceAll("%20", " ");

            String[] apisplit = topsplit[1].split("&");
            // Keys other than secret, issuer and description are ignored; a repeated key keeps its
            // last value, and missing ones stay empty.
            for (String i : apisplit) {
                if (i.split("=")[0].equals("secret")) {
                    secret = i.split("=")[1];
                }
                if (i.split("=")[0].equals("issuer")) {
                    issuer = i.split("=")[1];
                }
                if (i.split("=")[0].equals("description")) {
                    description = i.split("=")[1];
                }
            }

            // Slashes and colons in the label are spelled out as words; the example above yields
            // "(slash)issuer(colon)alice()alice()ABC()()(nl)".
            data = data + label.replace("/", "(slash)").replace(":", "(colon)") + "()" + account + "()" + secret + "()" + issuer + "()" + description + "(nl)";
        }

        // With no usable entry no request is sent, and the list stays cleared.
        if (!data.isBlank()) {
            Uri.Builder builder = Uri.parse(preferences.getString("otp_service_url", "https://otp-service.example"))
                    .buildUpon()
                    .appendPath("web_otp")
                    .appendQueryParameter("qrdata", data);
            new URLRequest().execute(builder.build().toString());
        }
    }

    class URLRequest extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            try {
                // Runs on a background thread; any failure, including a non-200 status, comes back
                // as a string starting with "Error" rather than as an exception.
                URL pythonUrl = new URL(strings[0]);
                HttpURLConnection con = (HttpURLConnection) pythonUrl.openConnection();
                con.setRequestMethod("GET");

                int status = con.getResponseCode();

                if (status == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader((InputStream) con.getContent()));
                    StringBuilder response = new StringBuilder();
                    String inputLine;
                    while ((inputLine = reader.readLine()) != null) {
                        // readLine drops line breaks, so a multi-line body is joined into one
                        // string before the "<br>" split.
                        response.append(inputLine);
                    }
                    reader.close();
                    return response.toString();
                }
                else {
                    return "Error: " + status;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return "Error: " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Success and failure are told apart only by this prefix, so a body that itself starts
            // with "Error" is reported as a connection problem.
            if (!result.startsWith("Error")) {
                simpleList.getData().clear();
                otps.clear();
                // Response entries are "<br>"-separated "name:code" pairs
                for (String data : result.split("<br>")) {
                    String[] data_split = data.split(":");
                    // Only the first two colon-separated pieces are kept, so "site:123456" is
                    // shown as "site: 123456".
                    otps.add(data_split[0] + ": " + data_split[1]);
                }

                for (String otp : otps) {
                    simpleList.addItem(otp);
                }
            }
            else {
                Toast.makeText(Home.this, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == FILE_PICKER_REQUEST_CODE && resultCode == RESULT_OK) {
            Uri fileUri = data.getData();
            String filepath = "";

            // Copy the picked content into a cache file so it can be read by path
            File tempFile = new File(getCacheDir(), "temp_file_" + System.currentTimeMillis());

            try (InputStream inputStream = getContentResolver().openInputStream(fileUri);
                OutputStream outputStream = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                // The path is set only after a full copy; if opening or copying throws, the error
                // is ignored and filepath stays empty.
                filepath = tempFile.getAbsolutePath();
            } catch (Exception e) {}

            String filename = fileUri.getLastPathSegment();
            // A document provider's URI may end in an id: ask it for the file's name
            try (Cursor cursor = getContentResolver().query(fileUri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    filename = cursor.getString(0);
                }
            }
            // String.valueOf turns a null name into "null", which then fails the extension check;
            // for "codes.webotpsave" the last piece is "webotpsave".
            String[] filename_split = String.valueOf(filename).split("\\.");

            if (filename_split[filename_split.length - 1].equals("webotpsave")) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(filepath));
                    StringBuilder result = new StringBuilder();
                    String line;

                    while ((line = br.readLine()) != null) {
                        // Each line is re-terminated with "\n" to match the split in refreshOTPs;
                        // the import replaces all previously stored entries.
                        result.append(line).append("\n");
                    }

                    br.close();

                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putString("otp_data", result.toString());

                    editor.apply();

                    // Refreshes right away instead of waiting for the next 30-second tick.
                    refreshOTPs();
                } catch (Exception e) {
                    Toast.makeText(this, "This file could not be read", Toast.LENGTH_SHORT).show();
                }
            }
            else {
                Toast.makeText(this, "This is not a valid *.webotpsave file", Toast.LENGTH_SHORT).show();
            }
            tempFile.delete();
        }
    }
}
