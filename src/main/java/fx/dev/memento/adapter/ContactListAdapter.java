/*
 * Renders contacts as list rows. Each row shows the name coloured by authentication state, an
 * unread-messages line when needed, and a footer with either the last-seen time or "online". The
 * row layout id can be changed at run time. Each inflated row carries its layout id as its tag, so
 * getView re-inflates recycled rows that were built with the old layout. refreshAdapter replaces
 * the backing list's contents in place.
 */
package fx.dev.memento.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fx.dev.memento.R;
import fx.dev.memento.model.ChatMessage;
import fx.dev.memento.model.MementoContact;
import fx.dev.memento.model.Memory;
import fx.dev.memento.model.MessageState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class ContactListAdapter extends ArrayAdapter<MementoContact> {

    /**
     * The layout used for new rows, also stored as each inflated row's tag.
     */
    int mRowLayout;
    Context context;
    /**
     * The same list is handed to ArrayAdapter, so in-place changes here are what the base adapter
     * counts and returns.
     */
    private final ArrayList<MementoContact> contacts;

    public ContactListAdapter(Context context, ArrayList<MementoContact> values, int rowLayout) {
        super(context, rowLayout, values);
        this.mRowLayout = rowLayout;
        this.contacts = values;
        this.context = context;
    }

    /**
     * Changing the layout redraws every row with the new layout.
     */
    public void changeRowLayout(int newLayout) {
        // Passing the current layout is a no-op and triggers no redraw.
        if (newLayout != mRowLayout) {
            mRowLayout = newLayout;
            this.notifyDataSetChanged();
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // A recycled row inflated with another layout is not reused.
        if (rowView == null || !Integer.valueOf(mRowLayout).equals(rowView.getTag())) {
            // The context must be an Activity, or this cast throws.
            LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
            rowView = inflater.inflate(mRowLayout, parent, false);
            rowView.setTag(mRowLayout);
        }

        TextView nameView = (TextView) rowView.findViewById(R.id.contactListNameField);
        TextView footerView = (TextView) rowView.findViewById(R.id.contactListFooterField);
        TextView moreInfoView = (TextView) rowView.findViewById(R.id.moreInformationField);

        MementoContact currentEntry = this.contacts.get(position);

        String displayName = currentEntry.getName();
        nameView.setText(displayName);

        GregorianCalendar lastSeen = currentEntry.getLastSeen();
        Resources res = this.context.getResources();

        // Authenticated contacts use the normal text colour, others red.
        nameView.setTextColor(currentEntry.isAuthenticated() ? res.getColor(R.color.actionbar_light_text) : res.getColor(R.color.nice_red));

        boolean unreadMessages = containsUnreadMessage(currentEntry.getConversation());
        if (unreadMessages) {
            moreInfoView.setText(context.getString(R.string.unread_messages));
            moreInfoView.setVisibility(View.VISIBLE);
        } else {
            moreInfoView.setVisibility(View.GONE);
        }
        // The last-seen time is shown only when the contact is unavailable and a time is known. An
        // unavailable contact with no lastSeen is still shown as online.
        if (lastSeen != null && !currentEntry.isAvailable()) {

            // Formats as day.month.year hours:minutes, two digits each except the four-digit year.
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            footerView.setText(this.context.getString(R.string.last_seen, formatter.format(lastSeen.getTime())));
        }
        else {
            footerView.setText(this.context.getString(R.string.online));
        }

        return rowView;
    }

    /**
     * Only messages from someone other than this user, in state delivered, count as unread. The
     * user's own messages never count, and an empty conversation returns false.
     */
    private boolean containsUnreadMessage(ArrayList<ChatMessage> conversation) {
        for (ChatMessage m:conversation) {
            if (!m.getSender().equals(Memory.myNameHash)) {
                if (m.getState() == MessageState.delivered) return true;
            }
        }
        return false;
    }

    /**
     * Clears and refills the existing list rather than replacing it, so ArrayAdapter keeps the
     * same list object.
     */
    public synchronized void refreshAdapter(ArrayList<MementoContact> items) {
        this.contacts.clear();
        this.contacts.addAll(items);
        this.notifyDataSetChanged();
    }

}
