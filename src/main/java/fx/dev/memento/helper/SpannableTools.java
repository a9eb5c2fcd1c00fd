/*
 * Replaces each emoticon in a Spannable with an image span, leaving the characters themselves in
 * place.
 */
package fx.dev.memento.helper;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import fx.dev.memento.R;

/**
 * Shows emoticons in message text as images.
 */
public class SpannableTools {

    private static final String[] SMILEYS = {":)", ":(", ";)"};
    /**
     * Paired by index with SMILEYS, so both arrays must keep the same length and order.
     */
    private static final int[] SMILEY_IMAGES = {R.drawable.smiley_happy, R.drawable.smiley_sad, R.drawable.smiley_wink};

    public static void addSmiles(Context context, Spannable text) {
        String plain = text.toString();
        for (int i = 0; i < SMILEYS.length; i++) {
            int start = plain.indexOf(SMILEYS[i]);
            while (start >= 0) {
                int end = start + SMILEYS[i].length();
                text.setSpan(new ImageSpan(context, SMILEY_IMAGES[i]), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Resuming the search at end finds every non-overlapping occurrence: in "a :) :)"
                // spans cover 2 to 4 and then 5 to 7.
                start = plain.indexOf(SMILEYS[i], end);
            }
        }
    }
}
