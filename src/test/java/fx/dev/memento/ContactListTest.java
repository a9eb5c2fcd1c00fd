/*
 * Drives the contact list of an app that is already registered, against the chat server. One test
 * checks the first row, the version stored in the settings and the hashed numbers sent in
 * doyouknow. The other checks row order, colour and footer, and how rows follow a contact going
 * offline and an unread message.
 */
package fx.dev.memento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import fx.dev.memento.helper.Persistence;
import fx.dev.memento.helper.SimpleCrypto;
import fx.dev.memento.service.MementoService;

import org.json.JSONObject;
import org.junit.Test;

/** A later start lists the contacts that use memento, with their presence. */
public class ContactListTest extends AppTest {

    @Test
    public void aLaterStartAuthenticatesAndListsKnownContacts() throws Exception {
        party("Bob", "0170 2222222").online();
        Activity list = startRegistered(1);
        // Rows fill in only after the server has replied, so the test polls with await rather than
        // checking once.
        await("contacts", () -> rows(list, R.id.contactListView) == 1);

        assertEquals("Bob", text(row(list, R.id.contactListView, 0), R.id.contactListNameField));
        // settings.dat holds JSON whose version field must equal the version code of the running
        // app.
        assertEquals(MementoService.getVersionCode(host.app), new JSONObject(Persistence.read("settings.dat")).getInt("version"));
        for (String line : server.received()) {
            if (line.contains("doyouknow")) {
                // The content array carries hashes, not raw numbers; here the first entry is the
                // hash of +491702222222, the normalized form of Bob's 0170 2222222.
                assertEquals(SimpleCrypto.hash("+491702222222"), new JSONObject(line).getJSONArray("content").getString(0));
            }
        }
    }

    @Test
    public void rowsAreSortedByNameAndFollowPresenceAndUnreadMessages() throws Exception {
        Party bob = party("Bob", "0170 2222222").online();
        Party alice = party("Alice", "0170 1111111").online();
        // Carol is never brought online, so she gets no row and the list ends up with just Alice
        // and Bob.
        party("Carol", "0170 3333333");
        Activity list = startRegistered();
        await("contacts", () -> rows(list, R.id.contactListView) == 2);

        View first = row(list, R.id.contactListView, 0);
        // Both contacts are online, so the order here comes from the names alone: Alice ahead of
        // Bob.
        assertEquals("Alice", text(first, R.id.contactListNameField));
        assertEquals(list.getString(R.string.online), text(first, R.id.contactListFooterField));
        assertEquals(list.getResources().getColor(R.color.nice_red), ((TextView) first.findViewById(R.id.contactListNameField)).getCurrentTextColor());
        // With nothing unread yet, the extra information field on Alice's row stays hidden.
        assertFalse(first.findViewById(R.id.moreInformationField).getVisibility() == View.VISIBLE);

        bob.close();
        // Once Bob's connection closes, his footer changes from the online text to a last seen
        // line, still at index 1.
        await("bob offline", () -> text(row(list, R.id.contactListView, 1), R.id.contactListFooterField).startsWith("last seen"));
        alice.say("hello");
        // Alice's message reveals the marker on her row, and the next check shows that Bob is
        // still second.
        await("unread", () -> row(list, R.id.contactListView, 0).findViewById(R.id.moreInformationField).getVisibility() == View.VISIBLE);
        assertTrue(text(row(list, R.id.contactListView, 1), R.id.contactListNameField).equals("Bob"));
    }
}
