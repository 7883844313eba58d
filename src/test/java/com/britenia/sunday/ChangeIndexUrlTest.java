package com.britenia.sunday;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.widget.ImageView;
import android.widget.TextView;

import com.britenia.sunday.activities.ChangeIndexUrlActivity;
import com.britenia.sunday.activities.DummySplashActivity;
import com.britenia.sunday.driver.AppDriver.Host;
import com.britenia.sunday.helper.CacheHelper;
import com.britenia.sunday.helper.server.AppServerHelper;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The change-server screen: a phone scans the QR code, opens the page of the screen's HTTP server
 * on the device's address (127.0.0.1 here) and sends the new server URL; the screen checks it,
 * stores it and restarts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeIndexUrlTest {

    @After
    public void stopServer() {
        // Frees port 12249 for the next test whatever happens here.
        AppServerHelper.I.shutdown();
    }

    @Test
    public void phoneSendsServerUrlThroughQrPageAndAppRestarts() throws Exception {
        try (StandInServer server = new StandInServer()) {
            Host host = new Host();
            // setup runs create, start and resume before the lifecycle round trip below.
            ActivityController<ChangeIndexUrlActivity> controller = Robolectric.buildActivity(ChangeIndexUrlActivity.class).setup();
            Activity screen = controller.get();
            // the user leaves the screen (Home) and comes back to it
            controller.pause().stop().restart().resume();
            // The shown address is the host and port the server listens on.
            assertEquals("127.0.0.1:12249", ((TextView) screen.findViewById(R.id.tv_ipAddress)).getText().toString());
            Bitmap qr = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.img_qrcode)).getDrawable()).getBitmap();
            // The QR code must carry the page URL that a phone would open.
            assertEquals("http://127.0.0.1:12249/", decode(qr));

            String page = send("GET / HTTP/1.1\r\nHost: 127.0.0.1:12249\r\n\r\n");
            // The page must hold the script that posts to /seturl.
            assertTrue(page, page.startsWith("HTTP/1.1 200 ok\r\n") && page.contains("xhr.open('POST', '/seturl', true);"));
            // Content-Length uses the string length, which equals the byte count because the URL
            // is plain ASCII.
            String reply = send("POST /seturl HTTP/1.1\r\nHost: 127.0.0.1:12249\r\nContent-Length: "
                    + server.url().length() + "\r\n\r\n" + server.url());
            assertTrue(reply, reply.startsWith("HTTP/1.1 200"));

            // The screen checks the URL and shows the toast only after that, so the test waits up
            // to 10 s for it.
            host.runUntil(() -> ShadowToast.getLatestToast() != null, 10_000);
            assertEquals(screen.getString(R.string.index_url_toast, server.url()), toastText());
            // The stored entrance URL is the posted base plus /ott/main, and the preload URL is
            // the base plus the configs path.
            assertEquals(server.url() + "/ott/main", CacheHelper.getCacheString("entrance_url", null));
            assertEquals(server.url() + "/terminal/miniapp/v2/preload/configs/terminal",
                    CacheHelper.getCacheString("preload_url", null));
            assertRestarts(host);
        }
    }

    /** The restart comes a second later: the relaunch alarm is set and the process ends. */
    static void assertRestarts(Host host) throws InterruptedException {
        // The first check must find no alarm, because the restart happens only after the 1 s step.
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        host.step(1_000);
        // The relaunch alarm must open DummySplashActivity, and the process must be killed after
        // it is set.
        ShadowAlarmManager.ScheduledAlarm relaunch = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(DummySplashActivity.class.getName(),
                shadowOf(relaunch.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * Returns null when no toast was shown. Otherwise it reads tv_toast_msg from the toast's
     * custom view, since the app's toasts carry their text in their own layout.
     */
    static String toastText() {
        if (ShadowToast.getLatestToast() == null) {
            return null;
        }
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_msg)).getText().toString();
    }

    /**
     * Copies the bitmap row by row into an ARGB array (stride = width) and hands it to the zxing
     * QR reader, which throws if it finds no code.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /** Sends a raw request to the screen's server (it starts listening a moment after the screen). */
    static String send(String... parts) throws Exception {
        return send(false, parts);
    }

    /** Sends the request, then ends the sending side, as a client does when the end marks the body's end. */
    static String sendAndClose(String... parts) throws Exception {
        return send(true, parts);
    }

    /**
     * Connects with up to 51 tries, 100 ms apart (about 5 s), because the server binds a moment
     * after it is started. The 51st failure is rethrown.
     */
    private static String send(boolean close, String... parts) throws Exception {
        Socket socket = null;
        for (int i = 0; socket == null; i++) {
            try {
                socket = new Socket("127.0.0.1", 12249);
            } catch (java.net.ConnectException e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
        try (Socket s = socket) {
            // A read that waits more than 10 s throws rather than hanging the test.
            s.setSoTimeout(10_000);
            OutputStream out = s.getOutputStream();
            for (String part : parts) {
                out.write(part.getBytes(StandardCharsets.UTF_8));
                out.flush();
                // The pause after each part lets the server receive each piece in a separate read.
                Thread.sleep(200);
            }
            if (close) {
                // Half-closes the socket: the server sees end of stream, and the reply can still
                // be read.
                s.shutdownOutput();
            }
            // Reads until the server closes the connection, so the result is the full reply, or ""
            // if the server hung up without a reply.
            return new String(AppServerTest.readAll(s.getInputStream()), StandardCharsets.UTF_8);
        }
    }
}
