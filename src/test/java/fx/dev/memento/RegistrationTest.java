/*
 * Runs the first start under the German locale, where a number typed into the entry screen is
 * checked with the server. One test registers a free number, which leads to keys, an account and
 * the contact list. Another uses a number that a different device already holds and expects the
 * form back. The last covers an empty field and a missing network, where nothing may be sent.
 */
package fx.dev.memento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.Spinner;

import fx.dev.memento.activities.ContactListActivity;
import fx.dev.memento.activities.EnterNumberActivity;
import fx.dev.memento.helper.Persistence;
import fx.dev.memento.helper.SimpleCrypto;
import fx.dev.memento.model.Memory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The first start registers the typed number. */
@Config(qualifiers = "de-rDE")
public class RegistrationTest extends AppTest {

    private Activity typeNumber(String number) {
        return typeNumber(host.start(), number);
    }

    /**
     * Fills the number field and taps save. The screen must be the number entry activity, and the
     * same screen is returned so that callers can inspect what it shows afterwards.
     */
    private static Activity typeNumber(Activity screen, String number) {
        assertTrue(screen instanceof EnterNumberActivity);
        ((EditText) screen.findViewById(R.id.phoneNumberInputField)).setText(number);
        screen.findViewById(R.id.savePhoneNumberButton).performClick();
        return screen;
    }

    @Test
    public void aFreeNumberGetsKeysAndAnAccount() throws Exception {
        party("Bob", "0170 2222222").online();
        // The user's own number is also in the address book, yet the single row asserted below is
        // Bob's, so it is not listed as a contact.
        AddressBook.rows.add(new String[]{"Me", "+49 151 12345678"});
        Activity screen = host.start();
        // Under the de-rDE qualifiers the region picker preselects the entry ending in (+49).
        assertTrue(((Spinner) screen.findViewById(R.id.regionPicker)).getSelectedItem().toString().endsWith("(+49)"));
        typeNumber(screen, "0151 12345678");
        // Registration counts as done once the front screen has turned into the contact list and
        // the service reports that it is authenticated.
        await("registered", () -> host.update() instanceof ContactListActivity && host.service().isAuthenticated());
        Activity list = host.front();
        await("contacts", () -> rows(list, R.id.contactListView) > 0);
        assertEquals(1, rows(list, R.id.contactListView));
        assertEquals("Bob", text(row(list, R.id.contactListView, 0), R.id.contactListNameField));

        assertEquals(ME, Memory.myName);
        // A fresh identity gets an RSA pair with a 4096 bit modulus.
        assertEquals(4096, ((java.security.interfaces.RSAPublicKey) Memory.rsaKeys.getPublic()).getModulus().bitLength());
        assertEquals(ME, new JSONObject(Persistence.read("settings.dat")).getString("number"));
        boolean registered = false;
        for (String line : server.received()) {
            JSONObject command = new JSONObject(line);
            // One matching line is enough: an iam command carrying the hashed own number and
            // exactly 20 DH keys in keylist.
            registered |= command.getString("command").equals("iam") && command.getString("content").equals(SimpleCrypto.hash(ME))
                    && command.getJSONArray("keylist").length() == 20;
        }
        assertTrue(registered);
    }

    @Test
    public void aTakenNumberShowsTheFormAgain() throws Exception {
        // This number is already held by another party, so the server answers that it is not
        // available.
        party("Me elsewhere", "0151 12345678").online();
        Activity screen = typeNumber(ME);
        await("refusal", () -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(screen.getString(R.string.username_not_available), ShadowToast.getTextOfLatestToast());
        // After the refusal the form can be used again, the progress view is hidden, and no
        // settings file has been written.
        assertTrue(shown(screen, R.id.phoneNumberInputField) && shown(screen, R.id.savePhoneNumberButton));
        assertFalse(shown(screen, R.id.enterNumberProgress));
        assertFalse(Persistence.fileExists("settings.dat"));
    }

    @Test
    public void anEmptyFieldOrNoNetworkSendsNothing() throws Exception {
        // An empty field shows no toast and leaves the save button in place.
        Activity screen = typeNumber("");
        assertTrue(shown(screen, R.id.savePhoneNumberButton));
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app refuses at once and shows the no_network toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        typeNumber(screen, ME);
        assertEquals(screen.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(screen, R.id.savePhoneNumberButton));
        // Neither attempt put any line on the server.
        assertTrue(server.received().isEmpty());
    }
}
