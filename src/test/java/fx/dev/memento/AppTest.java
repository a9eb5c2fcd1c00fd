/*
 * Base of the Robolectric app tests. Before each test it starts a fresh ChatServer, empties the
 * address book, resets the app's static Memory fields and makes a new Host; after each it stops
 * the host, every party and the server. Tests add Party objects, other users who connect over TLS
 * and speak the protocol with their own RSA and DH keys, and start the app registered so that it
 * authenticates with the server. await polls a condition while running the main looper, which is
 * how work the app's threads post to the UI thread gets to run, and the list and text helpers read
 * the drawn screens.
 */
package fx.dev.memento;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import example.server.ChatServer;
import fx.dev.memento.helper.JsonCon;
import fx.dev.memento.helper.Persistence;
import fx.dev.memento.helper.SimpleCrypto;
import fx.dev.memento.host.Host;
import fx.dev.memento.model.MementoContact;
import fx.dev.memento.model.Memory;
import fx.dev.memento.service.MementoService;
import fx.dev.memento.ssl.SSLContextFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/**
 * Runs memento as its host starts it, against the stand-in chat server, with other users driven
 * by test code that speaks the protocol with the app's own SimpleCrypto and JsonCon.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * The app user's number; tests hash it to compare with the hashes that travel through the
     * server.
     */
    protected static final String ME = "+4915112345678";
    /**
     * One RSA pair for the app user, created on first use and kept for every test in the run, so
     * that parties can verify the user's signatures with rsaKeys().
     */
    private static KeyPair sRsaKeys;

    protected ChatServer server;
    protected Host host;
    /**
     * Every party made by party(), so that teardown can close their sockets.
     */
    protected final List<Party> parties = new ArrayList<>();

    /** The address book, as the contacts provider gives it. */
    public static class AddressBook extends ContentProvider {
        /**
         * Static so that the provider instance Robolectric creates and the tests see the same
         * rows; each row is a display name and a number, and the list is cleared before every
         * test.
         */
        static final List<String[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns every row with only the name and number columns, whatever uri, projection,
            // selection or order is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void startServer() throws Exception {
        // Cleared before the host exists, so no contacts carry over from the test before.
        AddressBook.rows.clear();
        server = new ChatServer(1, 30);
        server.start();
        newProcess();
    }

    /** A new process: the app's static state starts empty. */
    private void newProcess() {
        // Each static field the tests rely on is reset before Memory.setup runs, so nothing
        // carries over from a previous test or from the process before a restart.
        Memory.myName = null;
        Memory.myNameHash = null;
        Memory.rsaKeys = null;
        Memory.client = null;
        Memory.dhKeys = null;
        Memory.contactForDialog = null;
        Memory.setup();
        // Registers AddressBook under the contacts authority, so the app's contact queries reach
        // its rows.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        host = new Host("device-of-me");
    }

    /** The phone restarts: the app ends, its connection closes, and a new process begins. */
    protected void restart() {
        // The order matters: the await reads Memory.client, which newProcess sets to null, so the
        // old connection must be seen closed before the statics are reset.
        host.stop();
        Memory.client.close();
        await("connection closed", () -> !Memory.client.isConnected());
        newProcess();
    }

    @After
    public void stopServer() throws Exception {
        // Host first, then parties and server; the final wait accepts a null client for a test
        // whose app has not connected since the last reset.
        host.stop();
        for (Party party : parties) {
            party.close();
        }
        server.stop();
        await("connection closed", () -> Memory.client == null || !Memory.client.isConnected());
    }

    /**
     * Lazy, so only the first caller pays for generating the 1024-bit pair.
     */
    protected static KeyPair rsaKeys() throws Exception {
        if (sRsaKeys == null) {
            sRsaKeys = SimpleCrypto.RSAGenerateKeys(1024);
        }
        return sRsaKeys;
    }

    /** A user registered before: settings.dat of that version, then the app's process starts anew. */
    protected void processStartsRegistered(int settingsVersion) throws Exception {
        // Saves settings for ME with the shared RSA keys, "de" and the given version, as a
        // registered install would have left them.
        Persistence.save(JsonCon.getUserSettings(ME, rsaKeys(), "de", settingsVersion), "settings.dat");
        // Forgets activities and services recorded from earlier starts, so they are not mistaken
        // for ones from the new start.
        shadowOf(host.app).clearNextStartedActivities();
        shadowOf(host.app).clearStartedServices();
        // Running the application's onCreate again plays the start of a new process, which reads
        // the settings just saved.
        host.app.onCreate();
    }

    /**
     * Starts the first screen without waiting for the server, for cases where authentication is
     * expected to fail.
     */
    protected Activity launchRegistered(int settingsVersion) throws Exception {
        processStartsRegistered(settingsVersion);
        return host.start();
    }

    protected Activity startRegistered(int settingsVersion) throws Exception {
        launchRegistered(settingsVersion);
        // Waits for the service to authenticate, then returns the screen shown by then, which may
        // differ from the one launched.
        await("authenticated", () -> host.service().isAuthenticated());
        return host.update();
    }

    protected Activity startRegistered() throws Exception {
        // Uses the app's own version code, so the saved settings look current.
        return startRegistered(MementoService.getVersionCode(host.app));
    }

    /** The phone's network goes down or comes back, with the broadcast Android sends. */
    protected void network(boolean up) {
        // WiFi info whose detailed and plain states both follow up.
        NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // The active network is set before the broadcast, so receivers asking ConnectivityManager
        // see the same state the intent carries.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        // Delivers the broadcast, whose receivers run on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        if (!up) {
            // the lost connection has ended before the network can come back, as on a phone
            await("connection closed", () -> !Memory.client.isConnected());
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits while the app works, running what its threads post to the UI thread. */
    protected static void await(String what, BooleanSupplier condition) {
        // Gives up after 60 seconds with a failure naming what was awaited.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Robolectric's main looper runs only when told, so each poll idles it; otherwise work
            // the app's threads post to it would never run and the condition could not change.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep lets the app's own threads and sockets make progress between
                // polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A last idle runs anything posted just as the condition became true, so assertions see a
        // settled screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list's row as the list lays it out on a 480 by 800 screen. */
    protected static View row(Activity screen, int listId, int position) {
        ListView list = (ListView) screen.findViewById(listId);
        // A ListView creates its row views only during layout, so it is measured and laid out at
        // 480 by 800 first.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Child indexes count from the first visible row, so a position outside the laid-out rows
        // yields null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    protected static int rows(Activity screen, int listId) {
        // Counts the adapter's items, whether they are drawn or not.
        return ((ListView) screen.findViewById(listId)).getCount();
    }

    protected static String text(Activity screen, int id) {
        // Searches the window's whole view tree rather than a single view.
        return text(screen.getWindow().getDecorView(), id);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected boolean serverReceived(String command) {
        for (String line : server.received()) {
            // Matches the raw JSON text the server logged, so it relies on the exact form
            // "command":"name" without spaces.
            if (line.contains("\"command\":\"" + command + "\"")) {
                return true;
            }
        }
        return false;
    }

    protected static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Another memento user in Germany, listed in the address book under the given name and local number. */
    protected Party party(String name, String localNumber) throws Exception {
        // The contact is listed under the local form of the number, while the party's identity
        // uses the international form.
        AddressBook.rows.add(new String[]{name, localNumber});
        // "0170 2222222" loses its spaces and leading zero and gains +49, giving +491702222222,
        // whose hash identifies the party.
        Party party = new Party("+49" + localNumber.replace(" ", "").substring(1));
        parties.add(party);
        return party;
    }

    /**
     * Another user driven by test code; each owns an RSA pair, the DH private keys it has
     * published, and an inbox filled from its server connection.
     */
    protected class Party {
        final String hash;
        final String deviceKey;
        final KeyPair rsa = SimpleCrypto.RSAGenerateKeys(1024);
        /**
         * DH private keys keyed by the public key string sent to the server, so read() can find
         * the one a message was encrypted for.
         */
        final Map<String, PrivateKey> dhKeys = new HashMap<>();
        final LinkedBlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<>();
        /**
         * Set by read(); tests use its hash to send state changes for that message.
         */
        JSONObject lastMessage;
        private Socket mSocket;
        private Writer mOut;

        Party(String number) throws Exception {
            hash = SimpleCrypto.hash(number);
            deviceKey = "device-of-" + hash;
        }

        Party online() throws Exception {
            // A TLS socket to server.example that trusts only the certificate bundled as an asset.
            mSocket = SSLContextFactory.getInstance().makeContext(Persistence.readAsset("chatserver_example.crt"))
                    .getSocketFactory().createSocket("server.example", ChatServer.PORT);
            mOut = new OutputStreamWriter(mSocket.getOutputStream());
            final BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
            // Each line from the server is parsed as JSON into the inbox; the thread ends quietly
            // when the socket closes or a line is not JSON.
            Thread reader = new Thread(() -> {
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        inbox.add(new JSONObject(line));
                    }
                } catch (Exception e) {
                    // offline
                }
            });
            // Daemon, so a reader left blocked never keeps the test JVM alive.
            reader.setDaemon(true);
            reader.start();
            List<String> keys = new ArrayList<>();
            // Publishes 20 fresh DH public keys with the authentication; calling online again adds
            // 20 more to the map.
            for (int i = 0; i < 20; i++) {
                KeyPair dh = SimpleCrypto.DHGenerateKeys();
                keys.add(SimpleCrypto.publicKeyToString(dh.getPublic()));
                dhKeys.put(keys.get(i), dh.getPrivate());
            }
            send(JsonCon.getAuthentication(7, hash, deviceKey, keys, rsa.getPublic(), true));
            // Returns only once the server confirms, so callers can send right away.
            expect("authenticated");
            return this;
        }

        void send(String line) throws Exception {
            // The protocol carries one JSON object per line, and flushing sends it at once.
            mOut.write(line + "\n");
            mOut.flush();
        }

        /** The next line of that type; lines of other types before it are dropped. */
        JSONObject expect(String type) throws Exception {
            // A one-element array because the lambda cannot assign a local; polling stops at the
            // first match, so later lines stay queued for the next call.
            JSONObject[] found = new JSONObject[1];
            await(type, () -> {
                JSONObject next;
                while (found[0] == null && (next = inbox.poll()) != null) {
                    if (next.optString("resulttype").equals(type)) {
                        found[0] = next;
                    }
                }
                return found[0] != null;
            });
            return found[0];
        }

        /** Sends a text to the app's user: encrypted with one of their DH keys and signed. */
        void say(String text) throws Exception {
            // Asks the server for the app user's next DH key, derives a shared AES secret with a
            // fresh DH pair, and sends the ciphertext with both public keys; the message hash
            // mixes the sender's hash with the text.
            send(JsonCon.getRequestNextDhKey(new MementoContact(null, false, false, Memory.myNameHash, null)));
            JSONObject key = expect("nextDhKey");
            KeyPair dh = SimpleCrypto.DHGenerateKeys();
            String encrypted = SimpleCrypto.AESEncrypt(text, SimpleCrypto.AESGenerateSharedSecret(dh.getPrivate(),
                    SimpleCrypto.DHstringToPublicKey(key.getString("dhKey"))));
            sendEncrypted(encrypted, SimpleCrypto.publicKeyToString(dh.getPublic()), key.getString("dhKey"), SimpleCrypto.hash(hash + text));
        }

        void sendEncrypted(String encrypted, String dhPublicKey, String dhReceiverPublicKey, String messageHash) throws Exception {
            JSONObject msg = new JSONObject();
            // The RSA signature covers the ciphertext and is made with the party's private key.
            msg.put("command", "msg").put("content", encrypted).put("to", Memory.myNameHash).put("from", hash).put("hash", messageHash)
                    .put("timestamp", System.currentTimeMillis()).put("state", "queue").put("dhPublicKey", dhPublicKey)
                    .put("dhReceiverPublicKey", dhReceiverPublicKey).put("rsaSignature", SimpleCrypto.RSASign(encrypted, rsa.getPrivate()));
            send(msg.toString());
        }

        /** The next message from the app's user, checked and decrypted. */
        String read() throws Exception {
            JSONObject message = lastMessage = expect("message");
            // The app user signs with the shared rsaKeys pair saved in the settings, so its public
            // half verifies.
            if (!SimpleCrypto.RSAVerify(message.getString("content"), message.getString("rsaSignature"), rsaKeys().getPublic())) {
                fail("bad signature");
            }
            // Decrypts with the private key of whichever DH key, among those this party published,
            // the app chose.
            return SimpleCrypto.AESDecrypt(message.getString("content"), SimpleCrypto.AESGenerateSharedSecret(
                    dhKeys.get(message.getString("dhReceiverPublicKey")), SimpleCrypto.DHstringToPublicKey(message.getString("dhPublicKey"))));
        }

        void close() throws Exception {
            // A party never brought online has no socket.
            if (mSocket != null) {
                mSocket.close();
            }
        }
    }
}
