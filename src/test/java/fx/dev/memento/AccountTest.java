/*
 * Robolectric tests of the account screens, each starting a registered user through AppTest. They
 * move between screens with menu items, long clicks and synthetic touch gestures. They then check
 * what is drawn, the persisted contact list, toasts, the system intents the host records, and the
 * lines a Party receives from the server. The wipe test also drops and restores the network to
 * show that the wipe only toasts while disconnected.
 */
package fx.dev.memento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import example.server.ChatServer;
import fx.dev.memento.activities.ManualAuthenticationActivity;
import fx.dev.memento.activities.ShowMyFingerprintActivity;
import fx.dev.memento.activities.WipeActivity;
import fx.dev.memento.helper.JsonCon;
import fx.dev.memento.helper.Persistence;
import fx.dev.memento.helper.SimpleCrypto;
import fx.dev.memento.model.Memory;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;

/** Manual authentication, my fingerprint, wipe and an outdated client. */
public class AccountTest extends AppTest {

    /**
     * Twenty-two pairs of lowercase hex digits joined by colons, so 44 hex digits as the label
     * shows them; the fingerprint test therefore compares against the first 44 characters.
     */
    private static final String PAIRS = "([0-9a-f]{2}:){21}[0-9a-f]{2}";

    /**
     * Selects the options menu item with the given id on the screen, then returns whichever
     * activity the host shows afterwards.
     */
    private Activity menu(Activity screen, int item) {
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(item));
        return host.update();
    }

    /**
     * Sends a horizontal touch at height 300. From 400 to 200 it adds a move at 300 and makes a
     * left swipe, while equal positions send only down and up, a tap. Running the main looper for
     * a second lets the screen's posted work finish before assertions.
     */
    private static void gesture(Activity screen, int fromX, int toX) {
        long start = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        if (fromX != toX) {
            screen.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(start, start + 40, MotionEvent.ACTION_UP, toX, 300, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Text colour of the first contact's name, which the tests use to tell whether the contact is
     * shown as authenticated.
     */
    private int nameColour(Activity list) {
        return ((TextView) row(list, R.id.contactListView, 0).findViewById(R.id.contactListNameField)).getCurrentTextColor();
    }

    @Test
    public void aManualAuthenticationIsStoredAndLoadedAtTheNextStart() throws Exception {
        party("Bob", "0170 2222222").online();
        Activity list = startRegistered();
        await("contacts", () -> rows(list, R.id.contactListView) == 1);
        ListView contacts = (ListView) list.findViewById(R.id.contactListView);
        // A long press on the only contact opens the manual authentication screen for it.
        contacts.getOnItemLongClickListener().onItemLongClick(contacts, row(list, R.id.contactListView, 0), 0, 0);
        Activity authentication = host.update();
        assertTrue(authentication instanceof ManualAuthenticationActivity);
        // Both labels hold a name, a newline and a shortened fingerprint.
        assertTrue(text(authentication, R.id.my_fp_label).matches(authentication.getString(R.string.me) + "\n" + PAIRS));
        assertTrue(text(authentication, R.id.their_fp_label).matches("Bob\n" + PAIRS));

        ((CheckBox) authentication.findViewById(R.id.verified_checkbox)).setChecked(true);
        authentication.findViewById(R.id.authentication_accepted_button).performClick();
        // Accepting returns to the same contact list activity.
        assertEquals(list, host.update());
        // The flag must reach contactsmap.lst so that a new process can load it.
        assertTrue(new JSONArray(Persistence.read("contactsmap.lst")).getJSONObject(0).getBoolean("authenticated"));
        int authenticatedColour = list.getResources().getColor(R.color.actionbar_light_text);
        await("shown as authenticated", () -> nameColour(list) == authenticatedColour);

        // Clears all static state, so the colour seen after starting again can only come from the
        // saved file.
        restart();
        Activity again = startRegistered();
        await("contacts", () -> rows(again, R.id.contactListView) == 1);
        assertEquals(authenticatedColour, nameColour(again));
    }

    @Test
    public void myFingerprintShowsNameShortenedFingerprintAndQrCode() throws Exception {
        Activity screen = menu(startRegistered(), R.id.action_show_fingerprint);
        assertTrue(screen instanceof ShowMyFingerprintActivity);
        String fingerprint = SimpleCrypto.getFingerPrintAsString(rsaKeys().getPublic());
        assertEquals(ME, text(screen, R.id.my_name_label));
        assertTrue(text(screen, R.id.fingerprint_label).matches(PAIRS));
        // The label shows the first 44 characters of the full fingerprint with colons inserted.
        assertEquals(fingerprint.substring(0, 44), text(screen, R.id.fingerprint_label).replace(":", ""));

        // Reads the QR image's pixels and decodes them with ZXing; the code carries the whole
        // fingerprint, not the shortened label.
        Bitmap code = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.fingerprint_qr_code_image)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        BinaryBitmap read = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
        assertEquals(fingerprint, new QRCodeReader().decode(read).getText());
    }

    @Test
    public void theOpenCoverWipesTheAccountOnlyWhileConnected() throws Exception {
        Party bob = party("Bob", "0170 2222222").online();
        Activity wipe = menu(startRegistered(), R.id.action_open_wipe);
        // Bob asks the server about the user's hash and waits for the knowncontacts answer before
        // the screen is touched.
        bob.send(JsonCon.getDoYouKnow(new HashSet<>(Collections.singleton(SimpleCrypto.hash(ME)))));
        bob.expect("knowncontacts");
        assertTrue(wipe instanceof WipeActivity);
        // Swiping left shows the warning, swiping right reverts to the unlock prompt, and left
        // again leaves the button armed for the taps below.
        gesture(wipe, 400, 200);
        assertEquals(wipe.getString(R.string.red_button_warning), text(wipe, R.id.bigRedButtonWarningMessages));
        gesture(wipe, 200, 400);
        assertEquals(wipe.getString(R.string.swipe_left_to_unlock), text(wipe, R.id.bigRedButtonWarningMessages));
        gesture(wipe, 400, 200);

        // With the network down a tap only toasts; once reconnected and authenticated the same tap
        // wipes.
        network(false);
        gesture(wipe, 300, 300);
        assertEquals("Error: memento unreachable.", ShadowToast.getTextOfLatestToast());
        network(true);
        await("authenticated", () -> host.service().isAuthenticated());
        gesture(wipe, 300, 300);
        assertEquals(wipe.getString(R.string.red_button_activated_message), text(wipe, R.id.bigRedButtonWarningMessages));
        // Bob receives a forgetme whose content is the user's hash.
        assertEquals(SimpleCrypto.hash(ME), bob.expect("forgetme").getString("content"));
        host.update();
        // The wipe ends by asking the system to delete this package.
        Intent uninstall = host.systemIntents.get(0);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:fx.dev.memento", uninstall.getDataString());
        assertTrue(Memory.messagesByHash.isEmpty());
    }

    @Test
    public void anOutdatedClientIsToldToUpdate() throws Exception {
        // The server is replaced by one built with another first argument, against which settings
        // version 7 is refused.
        server.stop();
        server = new ChatServer(100, 30);
        server.start();
        // launchRegistered, not startRegistered, since authentication never completes here.
        Activity list = launchRegistered(7);
        // Waits for any toast, then checks that it is the old-client text.
        await("refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(list.getString(R.string.old_client), ShadowToast.getTextOfLatestToast());
        assertTrue(Memory.runningOldClient);
        assertFalse(host.service().isAuthenticated());
    }
}
