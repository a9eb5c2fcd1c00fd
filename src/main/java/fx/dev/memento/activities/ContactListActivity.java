/*
 * The launcher's list screen. It copies Memory.serverContacts, sorts the copy and hands it to a
 * ContactListAdapter. It does this on every resume, when the binding connects, and on each service
 * event that can change a contact or its messages. A tap stores the contact in Memory and opens
 * ConversationActivity. A long press does the same for ManualAuthenticationActivity. An intent
 * carrying "contactForDialogNumber", whether at creation or as a new intent, is passed straight on
 * to ConversationActivity. The connection state switches the row layout between the normal and the
 * disabled one.
 */
package fx.dev.memento.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import fx.dev.memento.R;
import fx.dev.memento.adapter.ContactListAdapter;
import fx.dev.memento.model.ChatMessage;
import fx.dev.memento.model.MementoContact;
import fx.dev.memento.model.Memory;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The launcher: the device contacts that use memento, sorted by name. A tap opens the chat, a long
 * press the manual authentication; the notification opens the chat of its contact from here.
 */
public class ContactListActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private ContactListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);

        ListView contactListView = (ListView) findViewById(R.id.contactListView);
        // Starts empty; rows arrive with the first refreshContacts, from onResume or serviceBound.
        mAdapter = new ContactListAdapter(this, new ArrayList<MementoContact>(), R.layout.contact_list_row);
        contactListView.setAdapter(mAdapter);
        contactListView.setOnItemClickListener(this);
        contactListView.setOnItemLongClickListener(this);

        // A launch with a contact number, as from the notification, goes straight on to that chat.
        openConversationFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would still return the intent the screen was created with.
        setIntent(intent);
        openConversationFromIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshContacts();
    }

    private void openConversationFromIntent(Intent intent) {
        // A plain launch has no such extra; the result is null and nothing opens.
        String contactForDialogNumber = intent.getStringExtra("contactForDialogNumber");
        if (contactForDialogNumber != null) {
            Intent conversation = new Intent(this, ConversationActivity.class);
            conversation.putExtra("contactForDialogNumber", contactForDialogNumber);
            startActivity(conversation);
        }
    }

    /**
     * Posted to the UI thread because the service events that call it may come from other threads.
     * The shared Memory.serverContacts is copied, so the sort leaves its order untouched.
     */
    private void refreshContacts() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<MementoContact> contacts = new ArrayList<>(Memory.serverContacts);
                // Uses MementoContact's own ordering, which the class comment describes as by
                // name.
                Collections.sort(contacts);
                mAdapter.refreshAdapter(contacts);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ConversationActivity gets its contact from Memory, not from an intent extra, on this
        // path.
        Memory.contactForDialog = mAdapter.getItem(position);
        startActivity(new Intent(this, ConversationActivity.class));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Memory.contactForManualAuthentication = mAdapter.getItem(position);
        startActivity(new Intent(this, ManualAuthenticationActivity.class));
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void showNotConnected() {
        // While not connected, every row is redrawn with the disabled layout. showConnected below
        // puts the normal one back.
        mAdapter.changeRowLayout(R.layout.contact_list_row_disabled);
    }

    @Override
    protected void showConnected() {
        mAdapter.changeRowLayout(R.layout.contact_list_row);
    }

    @Override
    public void serviceBound() {
        super.serviceBound();
        // events that came before the binding had no listener
        refreshContacts();
    }

    @Override
    public void authenticated() {
        super.authenticated();
        refreshContacts();
    }

    @Override
    public void contactsChanged() {
        super.contactsChanged();
        refreshContacts();
    }

    @Override
    public void contactAppeared(MementoContact contact) {
        super.contactAppeared(contact);
        refreshContacts();
    }

    @Override
    public void contactVanished(MementoContact contact) {
        super.contactVanished(contact);
        refreshContacts();
    }

    /**
     * A new message or a changed message state can alter what a row shows, so these also rebuild
     * the list.
     */
    @Override
    public void messageReceived(MementoContact senderContact, ChatMessage processedMessage) {
        super.messageReceived(senderContact, processedMessage);
        refreshContacts();
    }

    @Override
    public void messageStateChanged(ChatMessage chatMessage) {
        super.messageStateChanged(chatMessage);
        refreshContacts();
    }
}
