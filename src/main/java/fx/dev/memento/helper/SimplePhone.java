/*
 * Reads phone state for the app. This covers connectivity, the address book as display name to
 * phone numbers, and a device id that is the SHA-256 of ANDROID_ID. It also lists the
 * libphonenumber regions for a picker. Numbers are formatted as E.164 in Memory.userRegion, which
 * must be set before formatNumber or GetContactsAndNumbers runs, since it is upper-cased.
 */
package fx.dev.memento.helper;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import fx.dev.memento.model.Memory;
import fx.dev.memento.model.PhoneRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The phone's network state, address book and device id, and the formatting of phone numbers.
 */
public class SimplePhone {

    private final Context mContext;

    public SimplePhone(Context context) {
        mContext = context;
    }

    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null and the answer is false.
        return network != null && network.isConnected();
    }

    /**
     * The address book as display name to its numbers, each formatted as the user's own number is,
     * so that the hashes of one number match between users.
     */
    public HashMap<String, HashSet<String>> GetContactsAndNumbers() {
        HashMap<String, HashSet<String>> contacts = new HashMap<>();
        // With no selection, every phone row comes back. A contact with two numbers appears twice,
        // and both numbers collect in one set.
        Cursor cursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null);
        // The resolver can return null; the caller then gets an empty map rather than an
        // exception.
        if (cursor == null) {
            return contacts;
        }
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Contacts that share a display name are merged into one entry.
                if (!contacts.containsKey(name)) {
                    contacts.put(name, new HashSet<String>());
                }
                try {
                    contacts.get(name).add(formatNumber(number));
                } catch (NumberParseException e) {
                    // A number that cannot be parsed is kept as typed, only trimmed, so its hash
                    // matches only the same raw text.
                    contacts.get(name).add(number.trim());
                }
            }
        } finally {
            cursor.close();
        }
        return contacts;
    }

    public String GetDeviceId() {
        // Only the SHA-256 of ANDROID_ID is returned, as 64 hex characters.
        return SimpleCrypto.hash(Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /**
     * The regions libphonenumber can parse, sorted by their readable names.
     */
    public static List<PhoneRegion> getRegionList() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        List<PhoneRegion> regions = new ArrayList<>();
        for (String code : util.getSupportedRegions()) {
            // For example, region "DE" in an English default locale gives "Germany (+49)".
            String name = new Locale("", code).getDisplayCountry() + " (+" + util.getCountryCodeForRegion(code) + ")";
            regions.add(new PhoneRegion(code, name));
        }
        Collections.sort(regions, new Comparator<PhoneRegion>() {
            @Override
            public int compare(PhoneRegion a, PhoneRegion b) {
                // Sorted by the whole display name, so the order follows the country names in the
                // default locale.
                return a.getDisplayName().compareTo(b.getDisplayName());
            }
        });
        return regions;
    }

    /**
     * Keeps the input order, so index i of the strings is region i of the list.
     */
    public static List<String> regionsToStrings(List<PhoneRegion> regions) {
        List<String> names = new ArrayList<>();
        for (PhoneRegion region : regions) {
            names.add(region.getDisplayName());
        }
        return names;
    }

    /**
     * The number in international form, e.g. "0176 1234567" in region DE gives "+491761234567".
     */
    public static String formatNumber(String number) throws NumberParseException {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        // libphonenumber expects upper-case region codes; E164 writes the number with a plus sign,
        // the country code and no spaces.
        return util.format(util.parse(number, Memory.userRegion.toUpperCase(Locale.ROOT)), PhoneNumberUtil.PhoneNumberFormat.E164);
    }
}
