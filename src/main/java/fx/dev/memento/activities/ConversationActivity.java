/*
 * Shows and drives one chat with the contact held in the shared Memory.contactForDialog, which is
 * taken from saved state or from a launch intent extra before any view is bound to it. Nearly
 * every method first calls contactAvailable, which closes the screen when that contact is gone, so
 * no code below runs against a null contact. Service callbacks, which may arrive off the UI
 * thread, post the change to the contact's conversation list together with UpdateMessageHistory,
 * which redraws and scrolls. Sending adds a queued message to that list and asks the client for
 * the contact's next DH key. Leaving the screen drops all local-state messages again.
 */
package fx.dev.memento.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import fx.dev.memento.R;
import fx.dev.memento.adapter.ConversationAdapter;
import fx.dev.memento.helper.JsonCon;
import fx.dev.memento.model.ChatMessage;
import fx.dev.memento.model.MementoContact;
import fx.dev.memento.model.Memory;
import fx.dev.memento.model.MessageState;

import java.util.ArrayList;

@SuppressWarnings("ConstantConditions")
public class ConversationActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener
{
    private ListView mHistoryListView;
    private ImageButton mSendButton;
    private EditText mMessageInputField;
    /**
     * Made visible while disconnected, covering the controls that showNotConnected disables.
     */
    private ImageView mDisabledOverlay;
    private GestureDetector gestureDetector;

    /**
     * Reads the contact's conversation list itself, so changes made to that list appear after
     * notifyDataSetChanged.
     */
    private ConversationAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_minimal);

        mSendButton = (ImageButton) findViewById(R.id.sendMessageButton);
        mSendButton.setOnClickListener(this);

        mMessageInputField = (EditText) findViewById(R.id.messageInput);
        mMessageInputField.clearFocus();

        mHistoryListView = (ListView) findViewById(R.id.messageHistoryListView);
        mDisabledOverlay = (ImageView) findViewById(R.id.conversationDisabledOverlay);
        
        // Touches on the history list are passed through onTouch to this detector, whose
        // GestureListener turns a double tap into a nudge.
        gestureDetector = new GestureDetector(this, new GestureListener());
        mHistoryListView.setOnTouchListener(this);

        // Restore runs first and the intent check second, so a contact number passed in the intent
        // replaces a contact found in saved state.
        tryRestoringFromPreviousState(savedInstanceState);
        checkForIntent();

        // Without a contact, contactAvailable has already called finish, and the adapter and title
        // stay unset.
        if(contactAvailable())
        {
            mAdapter = new ConversationAdapter(this, Memory.contactForDialog.getConversation());
            mHistoryListView.setAdapter(mAdapter);

            setTitle(Memory.contactForDialog.getName());

            // Keeps the keyboard hidden when the screen opens, matching the cleared focus on the
            // input field.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            Log.d("memento", "Conversation started!");
        }
    }

    /**
     * Fills Memory.contactForDialog from the bundle only while it is still null, looking the saved
     * number up in Memory.contactsByNumberHash; a missing key or an unknown number leaves it null.
     */
    private void tryRestoringFromPreviousState(Bundle savedInstanceState)
    {
        Log.d("memento", "ConversationActivity tryRestoringFromPreviousState()");

        if(Memory.contactForDialog == null)
        {
            if(savedInstanceState != null)
            {
                String contactForDialogNumber = savedInstanceState.getString("contactForDialogNumber");

                if(contactForDialogNumber != null)
                {
                    Memory.contactForDialog = Memory.contactsByNumberHash.get(contactForDialogNumber);
                    Log.d("memento", "SavedInstance Found, loaded from memory");
                }
            }
        }
    }

    /**
     * Without the contactForDialogNumber extra the current contact is left unchanged; with it,
     * whatever the lookup in Memory.contactsByNumberHash returns becomes the current contact.
     */
    private void checkForIntent()
    {
        Log.d("memento", "ConversationActivity checkForIntent()");

        Intent intent = getIntent();
        String contactForDialogNumber = intent.getStringExtra("contactForDialogNumber");

        if(contactForDialogNumber != null)
        {
            Memory.contactForDialog = Memory.contactsByNumberHash.get(contactForDialogNumber);
            Log.d("memento", "Intent Found, loaded from memory");
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Messages in local state are dropped each time the screen leaves the foreground, so they
        // never outlive one visit.
        removeLocalMessages();
    }

    /**
     * Runs on every resume; setMessageStateRead skips messages that are already read, so each
     * message is reported to the server at most once.
     */
    private void markAllMessagesAsRead()
    {
        if(contactAvailable())
        {
            for (ChatMessage message : Memory.contactForDialog.getConversation())
            {
                //  skip local messages and messages sent by this user
                if (message.getState() != MessageState.local && message.getSender() != Memory.myNameHash) {
                    setMessageStateRead(message);
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Marking comes before the redraw so the list shows the new read states.
        markAllMessagesAsRead();

        // onResume already runs on the UI thread, so the runnable executes at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UpdateMessageHistory();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saves the contact's number so the screen can be recreated for the same chat.
        if(contactAvailable())
            outState.putString("contactForDialogNumber", Memory.contactForDialog.getNumber());
    }

    private void removeLocalMessages()
    {
        if(contactAvailable()) {
            ArrayList<ChatMessage> conversation = Memory.contactForDialog.getConversation();
            int conversationSize = conversation.size();

            // Walks backwards so removing index i never shifts an element not yet visited: for [A
            // local, B, C local], i=2 drops C, i=1 keeps B, i=0 drops A, leaving [B].
            for (int i = conversationSize - 1; i >= 0; i--) {
                ChatMessage msg = conversation.get(i);

                if (msg.getState() == MessageState.local) {
                    Memory.contactForDialog.getConversation().remove(i);
                }
            }
        }
    }

    /**
     * Moves a message to read and reports the change through Memory.client; messages that are
     * already read, could not be decrypted or are local are left alone.
     */
    private void setMessageStateRead(ChatMessage message)
    {
        if(contactAvailable()) {
            if (message.getState() != MessageState.read && message.getState() != MessageState.couldNotDecrypt && message.getState() != MessageState.local) {
                message.setState(MessageState.read);
                Memory.client.send(JsonCon.getMessageStateChanged(message));
            }
        }
    }

    /**
     * Guard with a side effect: with no contact set it finishes the activity, at most once thanks
     * to the isFinishing check, and returns false so callers skip their work.
     */
    private boolean contactAvailable()
    {
        if(Memory.contactForDialog == null)
        {
            if(!isFinishing()) {
                finish();
            }

            return false;
        }

        return true;

    }

    @Override
    public void authenticated()
    {
        super.authenticated();

        // Service callbacks like this one may come from another thread, so each list redraw is
        // posted with runOnUiThread.
        if(contactAvailable())
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UpdateMessageHistory();
                }
            });
        }
    }

    @Override
    public void contactsChanged()
    {
        super.contactsChanged();

        if(contactAvailable())
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UpdateMessageHistory();
                }
            });
        }
    }

    @Override
    public void contactVanished(MementoContact c)
    {
        super.contactVanished(c);

        if(contactAvailable())
        {
            // Only the open contact gets a note, appended on the UI thread to that contact's
            // conversation, which is the list the adapter reads.
            if(Memory.contactForDialog.equals(c)) {

                ChatMessage vanishedMessage = new ChatMessage(Memory.now(), getString(R.string.user_vanished, c.getName()));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        c.getConversation().add(vanishedMessage);
                        UpdateMessageHistory();
                    }
                });
            }
        }
    }

    @Override
    public void contactAppeared(MementoContact c)
    {
        super.contactAppeared(c);

        if(contactAvailable())
        {
            // Same handling as contactVanished, but with the appeared text.
            if(Memory.contactForDialog.equals(c)) {

                ChatMessage appearedMessage = new ChatMessage(Memory.now(), getString(R.string.user_appeared, c.getName()));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        c.getConversation().add(appearedMessage);
                        UpdateMessageHistory();
                    }
                });
            }
        }
    }


    @Override
    public void messageStateChanged(ChatMessage m)
    {
        super.messageStateChanged(m);

        if(contactAvailable())
        {
            ArrayList<ChatMessage> conversation = Memory.contactForDialog.getConversation();

            // State changes for messages of other conversations cause no redraw.
            if(conversation.contains(m)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UpdateMessageHistory();
                    }
                });
            }
        }
    }

    @Override
    public void networkChanged(boolean connectedOrConnecting) {
        super.networkChanged(connectedOrConnecting);

        // Registers this activity again as the service's listener after every network change.
        mementoService.setListener(this);
    }

    @Override
    protected void showNotConnected() {
        // Blocks sending, scrolling and typing and shows the overlay; showConnected reverses each
        // of these steps.
        mSendButton.setEnabled(false);
        mHistoryListView.setEnabled(false);
        mMessageInputField.setEnabled(false);

        mDisabledOverlay.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showConnected() {
        mSendButton.setEnabled(true);
        mHistoryListView.setEnabled(true);
        mMessageInputField.setEnabled(true);

        mDisabledOverlay.setVisibility(View.GONE);
    }

    @Override
    public void messageReceived(MementoContact senderContact, ChatMessage processedMessage)
    {
        super.messageReceived(senderContact, processedMessage);

        // Messages from other contacts get only the base handling. One from the open contact
        // counts as read at once only while the activity is visible; otherwise
        // markAllMessagesAsRead handles it on the next resume.
        if(senderContact.equals(Memory.contactForDialog)) {
            if(mActivityVisible)
                setMessageStateRead(processedMessage);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UpdateMessageHistory();
                }
            });
        }
    }

    private void UpdateMessageHistory()
    {
        // Touches the adapter and the list view, so it must run on the UI thread.
        mAdapter.notifyDataSetChanged();

        // scroll to the newest message once the list has been laid out
        mHistoryListView.post(new Runnable() {
            @Override
            public void run() {
                mHistoryListView.smoothScrollToPosition(mAdapter.getCount() - 1);
            }
        });
    }

    @Override
    public void onClick(View view) {

        // The text is trimmed, so input made only of spaces is neither sent nor cleared from the
        // field.
        String messageContent = mMessageInputField.getText().toString().trim();

        if (!messageContent.equals("")) {
            sendMessage(messageContent);
            mMessageInputField.setText("");
        }

    }

    private void sendMessage(String messageContent)
    {
        // Without authentication the text is not queued and only a toast appears, although onClick
        // still clears the input field.
        if(contactAvailable()) {
            String receiverNumber = Memory.contactForDialog.getNumber();

            if (!mementoService.isAuthenticated())
                Toast.makeText(this, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            else {
                EasyTracker easyTracker = EasyTracker.getInstance(this);

                easyTracker.send(MapBuilder.createEvent("ui_action",     // Event category
                        "button_press",  // Event action
                        "send_message_button",   // Event label
                        null).build()            // Event value
                );


                // The new message starts in queue state, from Memory.myNameHash to the contact's
                // number; here it is only added to the conversation, and the request sent next is
                // for the contact's next DH key.
                ChatMessage processedMessage = new ChatMessage(
                        Memory.now(),
                        Memory.myNameHash,
                        receiverNumber,
                        messageContent,
                        MessageState.queue,
                        null);

                Memory.contactForDialog.getConversation().add(processedMessage);

                Memory.client.send(JsonCon.getRequestNextDhKey(Memory.contactForDialog));

                // Called directly, since sendMessage runs from the click handler or the gesture
                // listener on the UI thread.
                UpdateMessageHistory();
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // When the detector reports the event as consumed, the list's own touch handling is
        // skipped.
        return gestureDetector.onTouchEvent(motionEvent);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            // Claiming the down event lets the detector follow the rest of the gesture, which
            // double-tap detection needs.
            return true;
        }

        // event when double tap occurs
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            float x = e.getX();
            float y = e.getY();

            Log.d("Double Tap", "Tapped at: (" + x + "," + y + ")");

            // A double tap sends the fixed text .nudge as an ordinary message; the tap position is
            // only logged.
            sendMessage(".nudge");

            return true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.actionbar, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemFound;

        // Only the wipe item is handled here; any other item goes to the base class, and its
        // result is returned.
        switch (item.getItemId())
        {
            case R.id.action_open_wipe:
                startWipe();
                itemFound = true;
                break;
            default:
                itemFound = super.onOptionsItemSelected(item);
                break;
        }

        return itemFound;
    }

    private void startWipe()
    {
        Intent wipeIntent = new Intent(ConversationActivity.this, WipeActivity.class);
        startActivity(wipeIntent);
    }

}
