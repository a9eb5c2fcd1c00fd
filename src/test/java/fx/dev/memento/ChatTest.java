/*
 * Robolectric tests of the conversation screen with one party, Bob. openChatWithBob brings Bob
 * online, starts the registered app and clicks the only contact row; tests then type into the
 * input, tap the send button or touch the history list, and check rows, toasts, notifications and
 * what Bob reads or is told. Bob's read() sets lastMessage, which stateFromBob needs, so a state
 * change must follow a read. Several tests wait without running the main looper to show that the
 * list's adapter changes only when UI-thread work runs.
 */
package fx.dev.memento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fx.dev.memento.activities.ConversationActivity;
import fx.dev.memento.model.ChatMessage;
import fx.dev.memento.model.MementoContact;
import fx.dev.memento.model.Memory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.BooleanSupplier;

/** Opening a chat, sending, nudging, receiving and presence notices. */
public class ChatTest extends AppTest {

    /**
     * Set by openChatWithBob, or by the test itself, before use.
     */
    private Party bob;

    private Activity openChatWithBob() throws Exception {
        bob = party("Bob", "0170 2222222").online();
        Activity list = startRegistered();
        // The only row is Bob, whom party() put in the address book.
        await("contacts", () -> rows(list, R.id.contactListView) == 1);
        ((ListView) list.findViewById(R.id.contactListView)).performItemClick(row(list, R.id.contactListView, 0), 0, 0);
        Activity chat = host.update();
        assertTrue(chat instanceof ConversationActivity);
        assertEquals("Bob", chat.getTitle());
        return chat;
    }

    private static String lastRow(Activity chat, int id) {
        // Text of the view with the given id in the history's last row.
        return text(row(chat, R.id.messageHistoryListView, rows(chat, R.id.messageHistoryListView) - 1), id);
    }

    private void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.messageInput)).setText(text);
        chat.findViewById(R.id.sendMessageButton).performClick();
    }

    private void stateFromBob(String state) throws Exception {
        // Reports a new state for the message Bob last read, as if Bob's device had sent it.
        JSONObject change = new JSONObject().put("command", "msgstatechanged").put("hash", bob.lastMessage.getString("hash"))
                .put("from", Memory.myNameHash).put("to", bob.hash).put("state", state);
        bob.send(change.toString());
    }

    /** Waits without running what the app posts to the UI thread, as while the screen is busy drawing. */
    private static void awaitOffTheUiThread(BooleanSupplier done) throws InterruptedException {
        // Up to 3000 sleeps of 20 ms, about 60 seconds, without idling the main looper; it returns
        // quietly when time runs out, so callers must check the outcome themselves.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }

    /** The messages the chat's list would draw now. */
    private static int listed(Activity chat) {
        // Reads the adapter directly, without laying the list out.
        return ((ListView) chat.findViewById(R.id.messageHistoryListView)).getAdapter().getCount();
    }

    private int notifications() {
        // Number of notifications the app has posted.
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    @Test
    public void aRecreatedChatKeepsItsContact() throws Exception {
        openChatWithBob();
        // After going to the background the static contact is cleared, so the recreated chat must
        // find Bob without it and must not finish.
        host.background();
        Memory.contactForDialog = null;
        Activity chat = host.recreate();

        assertFalse(chat.isFinishing());
        assertEquals("Bob", chat.getTitle());
        assertEquals(Memory.contactsByNumberHash.get(bob.hash), Memory.contactForDialog);
    }

    @Test
    public void aSentTextReachesTheContactAndShowsItsStates() throws Exception {
        Activity chat = openChatWithBob();
        // The row's timestamp field shows the state: sent once the server has the message, then
        // delivered and read as Bob reports them.
        send(chat, "hello");
        assertEquals("hello", bob.read());
        await("sent", () -> lastRow(chat, R.id.chat_row_timestamp).equals("sent"));
        stateFromBob("delivered");
        await("delivered", () -> lastRow(chat, R.id.chat_row_timestamp).equals("delivered"));
        stateFromBob("read");
        await("read", () -> lastRow(chat, R.id.chat_row_timestamp).equals("read"));
        // Sending clears the input.
        assertEquals("", ((EditText) chat.findViewById(R.id.messageInput)).getText().toString());

        String first = bob.lastMessage.getString("hash");
        // Repeating the same text must yield a new message hash.
        send(chat, "hello");
        assertEquals("hello", bob.read());
        assertNotEquals("the same text again is another message", first, bob.lastMessage.getString("hash"));
    }

    @Test
    public void blankTextIsNotSentAndWithoutConnectionAChatToasts() throws Exception {
        Activity chat = openChatWithBob();
        // Whitespace-only input adds no row.
        send(chat, "   ");
        assertEquals(0, rows(chat, R.id.messageHistoryListView));

        // Losing the network covers the open chat with an overlay; a chat opened afresh by intent
        // with Bob's hash shows it too and disables the send button.
        network(false);
        assertTrue(shown(chat, R.id.conversationDisabledOverlay));
        chat.finish();
        chat = host.open(new Intent(host.app, ConversationActivity.class).putExtra("contactForDialogNumber", bob.hash));
        assertTrue(shown(chat, R.id.conversationDisabledOverlay));
        assertFalse(chat.findViewById(R.id.sendMessageButton).isEnabled());
        // Sending anyway only toasts, and no DH key request reaches the server.
        send(chat, "hello");
        assertEquals(chat.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(chat, R.id.messageHistoryListView));
        assertFalse(serverReceived("requestDhKey"));
    }

    @Test
    public void aDoubleTapNudgesAndANudgeNotifiesWithTheChatOpen() throws Exception {
        Activity chat = openChatWithBob();
        View history = chat.findViewById(R.id.messageHistoryListView);
        long start = SystemClock.uptimeMillis();
        // Two taps at (100,100), down and up at 0 and 50 ms and again at 150 and 200 ms, form a
        // double tap, which sends the text .nudge to Bob.
        for (int[] event : new int[][]{{0, MotionEvent.ACTION_DOWN}, {50, MotionEvent.ACTION_UP}, {150, MotionEvent.ACTION_DOWN}, {200, MotionEvent.ACTION_UP}}) {
            history.dispatchTouchEvent(MotionEvent.obtain(start, start + event[0], event[1], 100, 100, 0));
        }
        assertEquals(".nudge", bob.read());

        // A nudge from Bob posts a notification even though his chat is open.
        bob.say(".nudge");
        await("nudge", () -> notifications() == 1);
    }

    @Test
    public void aReceivedTextIsShownWithItsWarningAndReportedRead() throws Exception {
        Activity chat = openChatWithBob();
        bob.say("hi :)");
        // Waits for the read report to reach the server without running the UI thread; the adapter
        // must still be empty, since rows are added only there.
        awaitOffTheUiThread(() -> server.received().toString().contains("\"state\":\"read\""));
        assertEquals("the list changes on the UI thread only", 0, listed(chat));
        // Bob hears delivered first, then read.
        assertEquals("delivered", bob.expect("msgstatechanged").getString("content"));
        assertEquals("read", bob.expect("msgstatechanged").getString("content"));
        await("shown", () -> rows(chat, R.id.messageHistoryListView) == 1);

        TextView text = (TextView) row(chat, R.id.messageHistoryListView, 0).findViewById(R.id.chat_row_maintext);
        // Bob is not manually authenticated, so the text carries the warning prefix, and ":)"
        // becomes one image span.
        assertEquals(chat.getString(R.string.message_authentication_failed_warning) + "hi :)", text.getText().toString());
        assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class).length);
        // With the chat open the message is shown without a notification.
        assertEquals(0, notifications());
    }

    @Test
    public void anUndecryptableMessageIsShownAsSuchAndReported() throws Exception {
        Activity chat = openChatWithBob();
        // Any DH public key the app holds, used as the sender's key.
        String mine = Memory.dhKeys.keys().nextElement();
        // The receiver key names no key the app holds, so decryption fails; the first state change
        // Bob gets is skipped and the second reports couldNotDecrypt.
        bob.sendEncrypted("bm90IGVuY3J5cHRlZA==", mine, "unknown", "hash-1");
        bob.expect("msgstatechanged");
        assertEquals("couldNotDecrypt", bob.expect("msgstatechanged").getString("content"));
        await("shown", () -> rows(chat, R.id.messageHistoryListView) == 1);
        assertTrue(lastRow(chat, R.id.chat_row_maintext).endsWith(chat.getString(R.string.unable_to_decrypt)));

        // a key the app holds, but a text that is no AES message
        bob.sendEncrypted("bm90IGVuY3J5cHRlZA==", mine, mine, "hash-2");
        bob.expect("msgstatechanged");
        assertEquals("couldNotDecrypt", bob.expect("msgstatechanged").getString("content"));
        await("shown", () -> rows(chat, R.id.messageHistoryListView) == 2);
        assertTrue(lastRow(chat, R.id.chat_row_maintext).endsWith(chat.getString(R.string.unable_to_decrypt)));
    }

    @Test
    public void withNoScreenAMessageNotifiesAndTheNotificationOpensTheChat() throws Exception {
        bob = party("Bob", "0170 2222222").online();
        // With no activity left the host reports none; a message then notifies, and firing the
        // notification's intent opens Bob's chat showing the text after the warning prefix.
        startRegistered().finish();
        assertEquals(null, host.update());
        bob.say("are you there?");
        await("notification", () -> notifications() == 1);

        Notification notification = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        notification.contentIntent.send();
        Activity chat = host.update();
        assertTrue(chat instanceof ConversationActivity);
        assertEquals("Bob", chat.getTitle());
        assertEquals("are you there?", lastRow(chat, R.id.chat_row_maintext).substring(chat.getString(R.string.message_authentication_failed_warning).length()));
    }

    @Test
    public void presenceNoticesInAnOpenChatAreDroppedWhenItIsLeft() throws Exception {
        Activity chat = openChatWithBob();
        MementoContact contact = Memory.contactsByNumberHash.get(bob.hash);
        // Closing Bob's socket marks him unavailable on the app's thread, but the notice row
        // appears only once the UI thread runs.
        bob.close();
        awaitOffTheUiThread(() -> !contact.isAvailable());
        Thread.sleep(200);
        assertEquals("the list changes on the UI thread only", 0, listed(chat));
        await("offline notice", () -> rows(chat, R.id.messageHistoryListView) == 1);
        assertEquals(chat.getString(R.string.user_vanished, "Bob"), lastRow(chat, R.id.chat_row_maintext));
        // Coming back online adds an appeared notice.
        bob.online();
        await("online notice", () -> rows(chat, R.id.messageHistoryListView) == 2);
        assertEquals(chat.getString(R.string.user_appeared, "Bob"), lastRow(chat, R.id.chat_row_maintext));

        // After the chat is left the stored conversation is empty, so presence notices are not
        // kept.
        chat.finish();
        host.update();
        List<ChatMessage> conversation = Memory.contactsByNumberHash.get(bob.hash).getConversation();
        assertTrue(conversation.isEmpty());
    }
}
