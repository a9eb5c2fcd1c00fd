/*
 * Stand-in for the memento chat server (server.example:8080), which can't be had: a small working
 * replacement written from the client's calls. It speaks TLS on loopback with the key store
 * stubs/chatserver.jks (whose certificate is the app's asset chatserver_example.crt), one JSON
 * object per line. Accounts are keyed by name hash and live in memory.
 * Settings (system properties): chatserver.minClientVersion, chatserver.pingSeconds, chatserver.keystore.
 */
package example.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class ChatServer {

    public static final int PORT = 8080;
    private static final char[] KEYSTORE_PASSWORD = "chatserver".toCharArray();
    /** Below this many DH keys left the owner is told to add more. */
    private static final int DH_KEYS_LOW = 5;

    private final int mMinClientVersion;
    private final long mPingSeconds;
    private final Map<String, Account> mAccounts = new HashMap<>();
    private final List<Session> mSessions = new ArrayList<>();
    private final List<String> mReceived = Collections.synchronizedList(new ArrayList<String>());
    private ServerSocket mServerSocket;
    private Thread mAcceptor;
    private ScheduledExecutorService mPinger;

    private static class Account {
        final String name;
        final String deviceKey;
        String rsaPublicKey;
        final List<String> dhKeys = new ArrayList<>();
        final Set<String> asked = new HashSet<>();
        final List<JSONObject> pending = new ArrayList<>();
        Session session;
        Date lastSeen = new Date();

        Account(String name, String deviceKey) {
            this.name = name;
            this.deviceKey = deviceKey;
        }
    }

    public ChatServer(int minClientVersion, long pingSeconds) {
        mMinClientVersion = minClientVersion;
        mPingSeconds = pingSeconds;
    }

    public static void main(String[] args) throws Exception {
        new ChatServer(Integer.getInteger("chatserver.minClientVersion", 1), Long.getLong("chatserver.pingSeconds", 30)).start();
        System.out.println("stand-in chat server listening on 127.0.0.1:" + PORT);
    }

    public synchronized void start() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("chatserver.keystore", "stubs/chatserver.jks"))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        // clients show no certificates; an explicit trust manager keeps the platform trust store unread
        TrustManager noClientCertificates = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("no client certificates");
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("no server certificates");
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), new TrustManager[]{noClientCertificates}, null);
        mServerSocket = context.getServerSocketFactory().createServerSocket();
        mServerSocket.setReuseAddress(true);
        mServerSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        final ServerSocket serverSocket = mServerSocket;
        mAcceptor = new Thread(new Runnable() {
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        new Session(serverSocket.accept()).start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "chatserver-accept");
        mAcceptor.setDaemon(true);
        mAcceptor.start();
        mPinger = Executors.newSingleThreadScheduledExecutor();
        mPinger.scheduleAtFixedRate(new Runnable() {
            public void run() {
                pingAll();
            }
        }, mPingSeconds, mPingSeconds, TimeUnit.SECONDS);
    }

    public void stop() throws IOException, InterruptedException {
        List<Session> sessions;
        synchronized (this) {
            mPinger.shutdownNow();
            mServerSocket.close();
            sessions = new ArrayList<>(mSessions);
        }
        // the port is free once the acceptor has left accept()
        mAcceptor.join();
        for (Session session : sessions) {
            session.close();
        }
    }

    /**
     * Every line received so far, in order.
     */
    public List<String> received() {
        synchronized (mReceived) {
            return new ArrayList<>(mReceived);
        }
    }

    private synchronized void pingAll() {
        for (Session session : mSessions) {
            if (session.account != null) {
                session.send(result("ping"));
            }
        }
    }

    private static JSONObject result(String type) {
        JSONObject json = new JSONObject();
        try {
            json.put("resulttype", type);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * The server's time as the clients read it: yyyy-MM-dd'T'HH:mm:ss.SSS in GMT+2.
     */
    private static String serverTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        format.setTimeZone(TimeZone.getTimeZone("GMT+2:00"));
        return format.format(date);
    }

    /**
     * Sends to the account's device now, or when it next logs in.
     */
    private void deliver(Account account, JSONObject json) {
        if (account.session != null) {
            account.session.send(json);
        } else {
            account.pending.add(json);
        }
    }

    /**
     * Tells the online users who asked about the account.
     */
    private void tellThoseWhoAsked(Account account, JSONObject json) {
        for (Session session : mSessions) {
            if (session.account != null && session.account != account && session.account.asked.contains(account.name)) {
                session.send(json);
            }
        }
    }

    private synchronized void handle(Session session, JSONObject in) throws JSONException {
        String command = in.getString("command");
        if (command.equals("isusernameavailable")) {
            Account account = mAccounts.get(in.getString("content"));
            JSONObject out = result("usernamestatus");
            out.put("available", account == null || account.deviceKey.equals(in.getString("key")));
            out.put("name", in.getString("content"));
            session.send(out);
        } else if (command.equals("iam")) {
            login(session, in);
        } else if (session.account == null) {
            // every other command needs a logged in device
        } else if (command.equals("doyouknow")) {
            JSONArray hashes = in.getJSONArray("content");
            JSONObject known = new JSONObject();
            for (int i = 0; i < hashes.length(); i++) {
                Account account = mAccounts.get(hashes.getString(i));
                if (account != null) {
                    // from now on the asker hears of this account's presence
                    session.account.asked.add(account.name);
                    JSONObject contact = new JSONObject();
                    contact.put("available", account.session != null);
                    contact.put("rsaPublicKey", account.rsaPublicKey);
                    contact.put("lastseen", serverTime(account.lastSeen));
                    known.put(account.name, contact);
                }
            }
            JSONObject out = result("knowncontacts");
            out.put("content", known);
            session.send(out);
        } else if (command.equals("requestDhKey")) {
            Account owner = mAccounts.get(in.getString("content"));
            JSONObject out = result("nextDhKey");
            out.put("content", in.getString("content"));
            out.put("keyAvailable", owner != null && !owner.dhKeys.isEmpty());
            if (owner != null && !owner.dhKeys.isEmpty()) {
                out.put("dhKey", owner.dhKeys.remove(0));
                if (owner.dhKeys.size() < DH_KEYS_LOW && owner.session != null) {
                    owner.session.send(result("dhKeysLow"));
                }
            }
            session.send(out);
        } else if (command.equals("addkeys")) {
            addAll(session.account.dhKeys, in.getJSONArray("keylist"));
        } else if (command.equals("msg")) {
            Account receiver = mAccounts.get(in.getString("to"));
            if (receiver != null && in.getString("from").equals(session.account.name)) {
                JSONObject out = result("message");
                for (String field : new String[]{"content", "from", "hash", "dhPublicKey", "dhReceiverPublicKey", "rsaSignature"}) {
                    out.put(field, in.getString(field));
                }
                out.put("timestamp", serverTime(new Date()));
                deliver(receiver, out);
            }
        } else if (command.equals("msgstatechanged")) {
            Account sender = mAccounts.get(in.getString("from"));
            if (sender != null && in.getString("to").equals(session.account.name)) {
                JSONObject out = result("msgstatechanged");
                out.put("content", in.getString("state"));
                out.put("timestamp", serverTime(new Date()));
                out.put("hash", in.getString("hash"));
                deliver(sender, out);
            }
        } else if (command.equals("wipeme")) {
            Account account = mAccounts.get(in.getString("content"));
            if (account == session.account && account.deviceKey.equals(in.getString("key"))) {
                mAccounts.remove(account.name);
                JSONObject out = result("forgetme");
                out.put("content", account.name);
                tellThoseWhoAsked(account, out);
                session.account = null;
                account.session = null;
            }
        }
    }

    private void login(Session session, JSONObject in) throws JSONException {
        String name = in.getString("content");
        Account account = mAccounts.get(name);
        JSONObject out = result("authenticated");
        if (in.getInt("clientVersion") < mMinClientVersion) {
            out.put("content", false);
            out.put("oldclient", true);
            session.send(out);
            return;
        }
        if (account != null && !account.deviceKey.equals(in.getString("key"))) {
            out.put("content", false);
            session.send(out);
            return;
        }
        boolean newAccount = account == null;
        if (newAccount) {
            account = new Account(name, in.getString("key"));
            mAccounts.put(name, account);
        }
        account.rsaPublicKey = in.getString("rsaPublicKey");
        if (in.getBoolean("resetKeylist")) {
            account.dhKeys.clear();
        }
        addAll(account.dhKeys, in.getJSONArray("keylist"));
        account.session = session;
        session.account = account;
        out.put("content", true);
        session.send(out);
        if (newAccount) {
            for (Session other : mSessions) {
                if (other.account != null && other != session) {
                    other.send(result("newaccount"));
                }
            }
        }
        JSONObject on = result("contacton");
        on.put("content", name);
        tellThoseWhoAsked(account, on);
        for (JSONObject pending : account.pending) {
            session.send(pending);
        }
        account.pending.clear();
    }

    private static void addAll(List<String> list, JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
    }

    private synchronized void ended(Session session) {
        mSessions.remove(session);
        Account account = session.account;
        if (account != null && account.session == session) {
            account.session = null;
            account.lastSeen = new Date();
            JSONObject off = result("contactoff");
            try {
                off.put("content", account.name);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            tellThoseWhoAsked(account, off);
        }
    }

    private class Session extends Thread {
        private final Socket mSocket;
        private final Writer mWriter;
        Account account;

        Session(Socket socket) throws IOException {
            mSocket = socket;
            mWriter = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            setDaemon(true);
            synchronized (ChatServer.this) {
                mSessions.add(this);
            }
        }

        @Override
        public void run() {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    mReceived.add(line);
                    try {
                        handle(this, new JSONObject(line));
                    } catch (JSONException e) {
                        System.err.println("chatserver: bad line " + line + ": " + e.getMessage());
                    }
                }
            } catch (IOException e) {
                // the connection ended
            } finally {
                close();
                ended(this);
            }
        }

        synchronized void send(JSONObject json) {
            try {
                mWriter.write(json.toString() + "\n");
                mWriter.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                mSocket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
