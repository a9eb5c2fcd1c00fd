/*
 * Renders chat messages with one row layout, restyled for each message in one of three ways.
 * Messages in state local are centred. The user's own messages sit on the right in a purple
 * bubble, with the message state in the timestamp field. Everyone else's messages sit on the left
 * in a white bubble, with a warning prefix unless both the message and the sender are
 * authenticated. Rows are recycled, so each branch removes the opposite RelativeLayout rules
 * before adding its own. The message text gets smileys through SpannableTools.
 */
package fx.dev.memento.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fx.dev.memento.R;
import fx.dev.memento.helper.SpannableTools;
import fx.dev.memento.model.ChatMessage;
import fx.dev.memento.model.MementoContact;
import fx.dev.memento.model.Memory;
import fx.dev.memento.model.MessageState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ConversationAdapter extends ArrayAdapter<ChatMessage> {

    Context context;
    ArrayList<ChatMessage> data = null;
    private final int px75;
    private final int px100;

    public ConversationAdapter(Context context, ArrayList<ChatMessage> data) {
        super(context, R.layout.chat_row_recv, data);
        this.context = context;
        this.data = data;
        Resources r = context.getResources();

        px75 = ( int ) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 75, r.getDisplayMetrics() );
        px100 = ( int ) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 100, r.getDisplayMetrics() );
    }

    @Override
    public int getCount() {
        // Counts straight from data, the same list given to ArrayAdapter.
        return data.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View chatListElement = convertView;

        // There is only one layout, so any recycled row can be reused as it is.
        if (chatListElement == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            chatListElement = inflater.inflate(R.layout.chat_row_recv, parent, false);
        }

        RelativeLayout layout =  (RelativeLayout) chatListElement.findViewById(R.id.chat_row_group_layout);
        LinearLayout bubble = (LinearLayout) chatListElement.findViewById(R.id.chat_row_bubble_wrap);
        TextView messageTextView = (TextView) chatListElement.findViewById(R.id.chat_row_maintext);
        TextView messageStateTextView = (TextView) chatListElement.findViewById(R.id.chat_row_message_state);
        TextView timestampTextView = (TextView) chatListElement.findViewById(R.id.chat_row_timestamp);

        ChatMessage currentEntry = data.get(position);

        // Every row first gets the formatted time, which own messages then overwrite with their
        // state.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        timestampTextView.setText(formatter.format(currentEntry.getTimestamp().getTime()));

        String displayMessage = currentEntry.getMessageContents();
        if (currentEntry.getState() == MessageState.local) {

            layout.setGravity(Gravity.CENTER);

            messageStateTextView.setVisibility(View.GONE);
            bubble.setBackgroundResource(R.drawable.conversation_item);
            // Both parent-edge rules are removed so that a row recycled from a left or right
            // message does not keep pulling the centred bubble to one side.
            swapRelativeLayoutRule(timestampTextView, new int[]{RelativeLayout.CENTER_HORIZONTAL},
                    new int[]{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_LEFT});
            swapRelativeLayoutRule(bubble, new int[]{RelativeLayout.CENTER_HORIZONTAL},
                    new int[]{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_LEFT});

        }
        else {
            String hashOfSender = currentEntry.getSender();
            // Messages are matched to this user by comparing the sender hash with
            // Memory.myNameHash.
            if (hashOfSender.equals(Memory.myNameHash)) {
                // this message has been sent by us -> display it accordingly
                messageStateTextView.setVisibility(View.GONE);
                bubble.setBackgroundResource(R.drawable.right_purple);
                layout.setGravity(Gravity.RIGHT);
                messageTextView.setGravity(Gravity.RIGHT);
                // The hidden state view is still repositioned to the bubble's left, so its rules
                // stay consistent for recycled rows.
                swapRelativeLayoutRule(messageStateTextView, new int[]{RelativeLayout.LEFT_OF},
                        new int[]{RelativeLayout.RIGHT_OF}, R.id.chat_row_bubble_wrap);
                swapRelativeLayoutRule(bubble, new int[]{RelativeLayout.ALIGN_PARENT_RIGHT},
                        new int[]{RelativeLayout.ALIGN_PARENT_LEFT});
                swapRelativeLayoutRule(timestampTextView, new int[]{RelativeLayout.ALIGN_PARENT_RIGHT},
                        new int[]{RelativeLayout.ALIGN_PARENT_LEFT});
                // For own messages, the timestamp field shows the enum name of the message state
                // instead of the time.
                timestampTextView.setText(currentEntry.getState().toString());
            }
            else {
                // this message has been sent by someone else
                messageStateTextView.setVisibility(View.GONE);
                bubble.setBackgroundResource(R.drawable.left_white);
                layout.setGravity(Gravity.LEFT);
                messageTextView.setGravity(Gravity.LEFT);
                swapRelativeLayoutRule(messageStateTextView, new int[]{RelativeLayout.RIGHT_OF},
                        new int[]{RelativeLayout.LEFT_OF}, R.id.chat_row_bubble_wrap);
                swapRelativeLayoutRule(bubble, new int[]{RelativeLayout.ALIGN_PARENT_LEFT},
                        new int[]{RelativeLayout.ALIGN_PARENT_RIGHT});
                swapRelativeLayoutRule(timestampTextView, new int[]{RelativeLayout.ALIGN_PARENT_LEFT},
                        new int[]{RelativeLayout.ALIGN_PARENT_RIGHT});

                // The sender contact is looked up by the sender's hash.
                MementoContact sendingUser = Memory.contactsByNumberHash.get(hashOfSender);
                // The warning is added if either the message signature is unverified or the
                // contact is unauthenticated. Only both true leaves the text unchanged.
                if (!(currentEntry.isAuthenticityVerified() && sendingUser.isAuthenticated())) {
                    // if message is not signed by someone in our keychain, display a warning
                    displayMessage = context.getString(R.string.message_authentication_failed_warning) + displayMessage;
                }
            }

        }

        // The span is built after the branches so that any warning prefix gets smileys too.
        Spannable message = new SpannableString(displayMessage);
        SpannableTools.addSmiles(getContext(), message);
        messageTextView.setText(message);

        return chatListElement;
    }

    /**
     * addRule(rule, 0) clears a rule, and addRule(rule) sets it to true. Example: a bubble moving
     * from the right needs ALIGN_PARENT_RIGHT cleared first. Otherwise it would keep both edges
     * and stretch across the row.
     */
    private void swapRelativeLayoutRule(View view, int[] shouldBecome, int[] removeTheseFirst) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        for (int rule : removeTheseFirst) {
            layoutParams.addRule(rule, 0);
        }
        for (int addThis : shouldBecome) {
            layoutParams.addRule(addThis);
        }
        view.setLayoutParams(layoutParams);
    }

    /**
     * Same as the other overload, but the new rules are anchored to the sibling view with id
     * relativeToThis.
     */
    private void swapRelativeLayoutRule(View view, int[] shouldBecome, int[] removeTheseFirst, int relativeToThis) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        for (int rule : removeTheseFirst) {
            layoutParams.addRule(rule, 0);
        }
        for (int addThis : shouldBecome) {
            layoutParams.addRule(addThis, relativeToThis);
        }
        view.setLayoutParams(layoutParams);
    }

}
