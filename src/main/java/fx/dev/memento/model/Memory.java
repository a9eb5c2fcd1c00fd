package fx.dev.memento.model;

import android.content.Context;
import android.widget.Toast;

import fx.dev.memento.helper.SimpleCrypto;
import fx.dev.memento.ssl.SSLClient;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Process-wide static state shared by the model and the network layer.
 */
public class Memory {

    public static String userRegion;

    //the number of the user
    public static String myName;
    //the hash of the user's number
    public static String myNameHash;

    //list ob serverContacts only contains the contacts from the server (namely, for memento users, their data)
    public static ArrayList<MementoContact> serverContacts;

    /**
     * A hashmap which contains all MementoContacts and the key is always the name.
     */
    public static HashMap<String, MementoContact> contactsByName;

    /**
     * A hashmap which contains all MementoContacts and the key is always the hash of their number.
     */
    public static HashMap<String, MementoContact> contactsByNumberHash;

    /**
     * Contains device contacts keyed by the hash of a number.
     */
    public static HashMap<String, DeviceContact> deviceContactsByNumberHash;

    /**
     * Contains all device contacts and the key is the name of the contact.
     */
    public static HashMap<String, DeviceContact> deviceContactsByName;

    //set if the client runs without the server contacts
    public static boolean runningOldClient;

    //contact to which the next message is fired (saved for showDialog)
    public static MementoContact contactForDialog;

    //keep track of the last messages using hash as key, used for implicit ack
    public static HashMap<String, ChatMessage> messagesByHash;

    //The hashes of the ids of all device-contacts
    public static HashSet<String> hashedNumberList;

    //keys for encryption of the messages, every contact has a different key
    public static Hashtable<String, PrivateKey> dhKeys;

    //ssl client, used for sending and receiving messages
    public static SSLClient client;

    //contact to which the user wants to manually authenticate himself
    public static MementoContact contactForManualAuthentication;

    //my own rsa keypair
    public static KeyPair rsaKeys;

    //version code stored with the settings
    public static int versionCodeOfSettings;

    /**
     * Every map is replaced, which drops all contacts and cached messages; dhKeys alone survives
     * repeated calls.
     */
    public static synchronized void setup() {
        runningOldClient = false;
        serverContacts = new ArrayList<>();
        contactsByName = new HashMap<>();
        contactsByNumberHash = new HashMap<>();
        deviceContactsByNumberHash = new HashMap<>();
        deviceContactsByName = new HashMap<>();
        messagesByHash = new HashMap<>();
        userRegion = "de"; //TODO use region of phone number
        if (dhKeys == null)
            dhKeys = new Hashtable<>();
    }

    public static GregorianCalendar now() {
        final Date currentTime = new Date(System.currentTimeMillis());
        GregorianCalendar now = new GregorianCalendar();
        now.setTime(currentTime);
        return now;
    }

    public static void setOwnName(String name) {
        myName = name;
        // The hash of the number serves as the user's identity in message sender and receiver
        // fields.
        myNameHash = SimpleCrypto.hash(name);
    }

    /**
     * @param serverTimestamp Timestamp from Server, format = yyyy-MM-dd'T'HH:mm:ss.SSS
     */
    public static GregorianCalendar getGregorianCalendarFromServerTime(String serverTimestamp) throws ParseException {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        // A fixed offset is used, so daylight saving changes are not followed.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+2:00")); //server timestamps are read as GMT+2
        // Input not matching the pattern throws ParseException to the caller.
        Date result = formatter.parse(serverTimestamp);
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(result);
        return cal;
    }

    /**
     * Displays "Toast"-Notification inside program
     */
    public static void toast(Context context, String text, int duration) {
        // The application context is used so the toast does not hold on to an activity.
        Toast toast = Toast.makeText(context.getApplicationContext(), text, duration);
        toast.show();
    }

    //clears all conversations of the server contacts and the message cache
    public static void wipe() {
        // Only server contacts are cleared; serverContacts must have been set up by setup() first.
        for (MementoContact contact : serverContacts)
            contact.getConversation().clear();
        messagesByHash.clear();
    }
}
