/*
 * Connects through a secured network while the server URL refuses connections. The passphrase
 * helper taps the row and types. A 7-character passphrase must keep OK disabled; Back must leave
 * the dialog showing; the toggle must show the text. A refused passphrase gives the auth error
 * text. The right one gives the not-available text within 15_000, and after 2 more seconds the
 * guide must still be open.
 */
package com.britenia.sunday.config;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.britenia.sunday.PlayerRotateHelper;
import com.britenia.sunday.R;
import com.britenia.sunday.StandInServer;
import com.britenia.sunday.activities.config.AppConfigActivity;
import com.britenia.sunday.activities.config.slice.wifi.WifiState;
import com.britenia.sunday.driver.AppDriver.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A secured network in the Wi-Fi step: the passphrase dialog (8 characters or more, show/hide, Back
 * swallowed), a refused passphrase, then a connection while the server does not answer: the row says
 * so and the guide stays.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiPassphraseTest {

    @Test
    public void passphraseDialogConnectsAndGuideStaysWhileServerIsDown() throws Exception {
        Host host = new Host();
        // The server is closed at once, so its URL points at a port that refuses connections.
        try (StandInServer gone = new StandInServer()) {
            host.useServer(gone.url());
        }
        PlayerRotateHelper.setPlayerRotateDegree(0);
        Networks.disconnect(host);
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Networks.scanFinds(host, "Home", "[WPA2-PSK-CCMP][ESS]", -60);
        Activity guide = host.start(new Intent(host.app, AppConfigActivity.class));
        host.step(0);
        RecyclerView list = guide.findViewById(R.id.rv_wifi_list);

        // Seven characters is one below the minimum of 8, so OK must be disabled.
        Dialog dialog = passphrase(host, list, "1234567");
        assertTrue(host.shownTexts().contains("Home"));
        assertFalse(dialog.findViewById(R.id.btn_dialog_positive).isEnabled());
        // Only an ACTION_UP Back key is dispatched; the dialog must stay showing.
        dialog.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.cb_switch_pass_visibility).performClick();
        EditText text = dialog.findViewById(R.id.et_passphrase);
        // HideReturnsTransformationMethod shows the passphrase as plain text.
        assertTrue(text.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        text.setText("wrong-pass");
        dialog.findViewById(R.id.btn_dialog_positive).performClick();
        // The refusal arrives after OK is pressed, as the supplicant would report it.
        Networks.refusePassphrase(host);
        host.step(0);
        assertTrue(host.shownTexts().contains(WifiState.CONNECT_AUTH_ERROR.getName()));

        // A second tap on the row opens a new dialog for the right passphrase.
        passphrase(host, list, "right-pass").findViewById(R.id.btn_dialog_positive).performClick();
        host.networkChanged();
        String notAvailable = WifiState.CONNECTED_NOT_AVAILABLE.getName();
        host.runUntil(() -> host.shownTexts().contains(notAvailable), 15_000);
        assertTrue(host.shownTexts().contains(notAvailable));
        // The extra 2_000 step checks that the guide does not finish later while the server stays
        // unreachable.
        host.step(2_000);
        assertFalse(guide.isFinishing());
    }

    /**
     * Taps the first row, steps so the dialog shows, types the text and answers host.dialog()
     * without pressing OK.
     */
    private static Dialog passphrase(Host host, RecyclerView list, String typed) throws InterruptedException {
        list.getChildAt(0).performClick();
        host.step(0);
        Dialog dialog = host.dialog();
        ((EditText) dialog.findViewById(R.id.et_passphrase)).setText(typed);
        return dialog;
    }
}
