/*
 * Exercises the background service against the chat server. It starts at boot without opening a
 * screen, and it greys the rows while the network is gone and reconnects when it returns. It
 * retries a server that could not be reached once the network changes. It answers pings, refills
 * DH keys, adds new accounts and drops wiped ones, all without logging in a second time.
 */
package fx.dev.memento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import example.server.ChatServer;
import fx.dev.memento.helper.JsonCon;
import fx.dev.memento.model.MementoContact;
import fx.dev.memento.model.Memory;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The service starts at boot, follows the network and answers the server. */
public class ServiceTest extends AppTest {

    /**
     * Reads the background colour of the first row. The background must be a plain ColorDrawable,
     * or the cast fails.
     */
    private static int rowColour(Activity list) {
        return ((ColorDrawable) row(list, R.id.contactListView, 0).getBackground()).getColor();
    }

    @Test
    public void atBootTheServiceStartsAndAuthenticatesWithoutAScreen() throws Exception {
        processStartsRegistered(7);
        // Started services are cleared first, so the service found afterwards comes from the boot
        // broadcast.
        shadowOf(host.app).clearStartedServices();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // No activity is in front while the service authenticates.
        await("authenticated", () -> host.update() == null && host.service() != null && host.service().isAuthenticated());
    }

    @Test
    public void withoutNetworkTheRowsChangeAndTheServiceReconnectsWhenItIsBack() throws Exception {
        party("Bob", "0170 2222222").online();
        Activity list = startRegistered();
        await("contacts", () -> rows(list, R.id.contactListView) == 1);
        int connected = list.getResources().getColor(R.color.row_background);
        assertEquals(connected, rowColour(list));

        network(false);
        // Without a network the row switches to row_background_disabled at once, with no wait.
        assertEquals(list.getResources().getColor(R.color.row_background_disabled), rowColour(list));
        network(true);
        // Once the network is back, the service must authenticate again, the row must return, and
        // its colour must go back to the connected one.
        await("reconnected", () -> host.service().isAuthenticated() && rows(list, R.id.contactListView) == 1 && rowColour(list) == connected);
    }

    @Test
    public void aServerThatCannotBeReachedIsTriedAgainWhenTheNetworkComesBack() throws Exception {
        server.stop();
        launchRegistered(7);
        // The app starts with the server stopped and ends its setup by logging that it is waiting.
        await("setup over", () -> logged("no network, waiting for wake up.."));
        // While the server cannot be reached, no authentication attempt is logged.
        assertFalse("nothing is sent over no connection", logged("Authenticating to memento server"));

        // The new server requires client version 1 and pings every 30 seconds. Switching the
        // network off and on gives the waiting app the change it needs to try again.
        server = new ChatServer(1, 30);
        server.start();
        network(false);
        network(true);
        await("authenticated", () -> host.service().isAuthenticated());
    }

    private static boolean logged(String message) {
        // Matches whole log messages under the memento tag, not parts of them.
        return ShadowLog.getLogsForTag("memento").stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void theServiceAnswersPingsAddsKeysAndFollowsAccounts() throws Exception {
        server.stop();
        // A server that pings every second makes the app's pong arrive well within the test.
        server = new ChatServer(1, 1);
        server.start();
        Party bob = party("Bob", "0170 2222222").online();
        Party carol = party("Carol", "0170 3333333");
        Activity list = startRegistered();
        await("contacts", () -> rows(list, R.id.contactListView) == 1);
        await("pong", () -> serverReceived("pong"));

        MementoContact me = new MementoContact(null, false, false, Memory.myNameHash, null);
        // iam uploaded 20 keys; taking 16 leaves 4. That is below the server's threshold of 5, so
        // it sends dhKeysLow, and the app answers with addkeys.
        for (int i = 0; i < 16; i++) {
            bob.send(JsonCon.getRequestNextDhKey(me));
            assertTrue(bob.expect("nextDhKey").getBoolean("keyAvailable"));
        }
        await("new keys", () -> serverReceived("addkeys"));
        // All 20 further requests succeed. With 4 keys left, the refill must have added at least
        // 16.
        for (int i = 0; i < 20; i++) {
            bob.send(JsonCon.getRequestNextDhKey(me));
            assertTrue(bob.expect("nextDhKey").getBoolean("keyAvailable"));
        }

        carol.online();
        // Carol's new account makes the server send newaccount to the online sessions, and the
        // list grows to two rows.
        await("new account", () -> rows(list, R.id.contactListView) == 2);
        // Bob wipes his account. Everyone who asked about him gets forgetme, and his row
        // disappears.
        bob.send(JsonCon.getWipeCommand(bob.hash, bob.deviceKey));
        await("forgotten", () -> rows(list, R.id.contactListView) == 1);
        assertEquals("Carol", text(row(list, R.id.contactListView, 0), R.id.contactListNameField));

        // Bob comes back with a new account: the forgotten contact's presence keeps the connection
        bob.online();
        carol.say("hello");
        await("unread", () -> row(list, R.id.contactListView, 0).findViewById(R.id.moreInformationField).getVisibility() == View.VISIBLE);
        // Exactly one iam carries the own hash over the whole test, so neither Bob's return nor
        // Carol's message made the app log in again.
        assertEquals(1, server.received().stream().filter(line -> line.contains("\"command\":\"iam\"") && line.contains(Memory.myNameHash)).count());
    }
}
