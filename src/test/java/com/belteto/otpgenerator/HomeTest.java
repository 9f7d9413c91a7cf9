/*
 * Runs the Home activity under Robolectric against a local OtpService. The service is bound to a
 * free port, and its address is stored as "otp_service_url" in the preferences Home reads. The
 * tests cover four cases: importing a file returned through the chooser, listing codes for stored
 * accounts, the toast shown when the service is down, and the 30-second refresh, which must stop
 * after destroy. Network results arrive off the main thread, so await polls a condition while
 * idling the main looper so that posted UI work runs.
 */
package com.belteto.otpgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.TextView;

import com.github.dornelio.simplefunctions.SimpleList;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import otpservice.OtpService;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Two totp entries with a blank line between them; assertShowsBothCodes expects exactly two
     * items, so the blank line must yield no entry.
     */
    static final String ACCOUNTS = "otpauth://totp/GitHub:alice?secret=JBFHX9CSUMMI2IFV&issuer=GitHub\n\n"
            + "otpauth://totp/bob?secret=GEZDGNBVGY3TQOJQ&issuer=Mail\n";

    HttpServer service;
    SharedPreferences preferences;

    @Before
    public void startService() throws Exception {
        // Port 0 lets the system choose a free port, and getPort then reads the one actually
        // bound.
        service = OtpService.start(0);
        // commit writes synchronously, so the URL is stored before any activity is built and reads
        // it.
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("com.example.otpgenerator", Context.MODE_PRIVATE);
        preferences.edit().putString("otp_service_url", "http://127.0.0.1:" + service.getAddress().getPort()).commit();
    }

    @After
    public void stopService() {
        service.stop(0);
    }

    /**
     * Checks the condition before each sleep and gives up silently after 100 rounds of 50 ms,
     * about 5 seconds, leaving the failure to the assertion that follows.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Runs callbacks that background work posted to the main thread; without this, UI
            // updates would never land.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Reads the TextViews the list actually displays rather than its data, so the tests check what
     * is on screen.
     */
    static List<String> shown(Home home) {
        SimpleList list = home.findViewById(R.id.simpleList);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            items.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return items;
    }

    static void assertShowsBothCodes(Home home) {
        List<String> items = shown(home);
        assertEquals(2, items.size());
        // The failure message is the item itself; order follows ACCOUNTS, so GitHub must come
        // before Mail.
        assertTrue(items.get(0), items.get(0).matches("GitHub \\(alice\\): \\d{6}"));
        assertTrue(items.get(1), items.get(1).matches("Mail \\(bob\\): \\d{6}"));
    }

    @Test
    public void importsOnlyWebOtpSaveFiles() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.upload).performClick();
        assertEquals("Upload a *.webotpsave file", ShadowToast.getTextOfLatestToast());
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Any MIME type is offered; the *.webotpsave check is applied to the returned file, as the
        // second half of this test shows.
        assertEquals("*/*", picker.getType());

        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/1234");
        // Home must be able to read both the stream and the DISPLAY_NAME cursor for this URI,
        // since the name decides acceptance.
        shadowOf(home.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(ACCOUNTS.getBytes()));
        RoboCursor name = new RoboCursor();
        name.setColumnNames(List.of(OpenableColumns.DISPLAY_NAME));
        name.setResults(new Object[][] {{"codes.webotpsave"}});
        shadowOf(home.getContentResolver()).setCursor(document, name);
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(document));
        // The stored text must equal the file byte for byte, blank line included.
        assertEquals(ACCOUNTS, preferences.getString("otp_data", null));
        await(() -> home.otps.size() == 2);
        assertShowsBothCodes(home);

        File text = new File(home.getFilesDir(), "codes.txt");
        // The content is a valid otpauth line, so the rejection below can only come from the
        // ".txt" name.
        Files.writeString(text.toPath(), "otpauth://totp/Other:carol?secret=JBFHX9CSUMMI2IFV\n");
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertEquals("This is not a valid *.webotpsave file", ShadowToast.getTextOfLatestToast());
        // A rejected file leaves the earlier import untouched.
        assertEquals(ACCOUNTS, preferences.getString("otp_data", null));
    }

    @Test
    public void showsTheCurrentCodes() throws Exception {
        // An hotp entry and a totp entry without a secret; both must be dropped so that only the
        // two ACCOUNTS codes remain.
        String skipped = "otpauth://hotp/Bank:carol?secret=JBFHX9CSUMMI2IFV&counter=1\notpauth://totp/Work:dave\n";
        preferences.edit().putString("otp_data", ACCOUNTS + skipped).commit();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        await(() -> home.otps.size() == 2);
        assertShowsBothCodes(home);
    }

    @Test
    public void toastsWhenTheServiceCannotBeReached() throws Exception {
        // Stopped before the activity starts, so its first request fails.
        service.stop(0);
        preferences.edit().putString("otp_data", ACCOUNTS).commit();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        String message = "Please check your internet connection.";
        await(() -> ShadowToast.showedToast(message));
        // Repeated because await never fails on its own.
        assertTrue(ShadowToast.showedToast(message));
        // No codes are listed when the request fails.
        assertEquals(List.of(), shown(home));
    }

    @Test
    public void refreshesEveryThirtySeconds() throws Exception {
        preferences.edit().putString("otp_data", ACCOUNTS).commit();
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        await(() -> home.otps.size() == 2);
        // Advances the looper clock by 30 seconds so the scheduled refresh fires and shows its
        // toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("Refreshing OTPs...", ShadowToast.getTextOfLatestToast());
        await(() -> home.otps.size() == 2);
        assertShowsBothCodes(home);

        controller.destroy();
        // Clears the record of earlier toasts so that showedToast below sees only toasts from
        // after destroy.
        ShadowToast.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Destroying the activity must cancel the pending refresh.
        assertFalse(ShadowToast.showedToast("Refreshing OTPs..."));
    }
}
