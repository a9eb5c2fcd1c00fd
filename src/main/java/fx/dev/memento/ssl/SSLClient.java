/*
 * Keeps one TLS connection to a chat server. The constructor builds a socket factory from a
 * certificate asset, establishConnection opens the socket and starts a reader thread, and send or
 * sendWithConfirmation each write one line on a new thread. A fair lock is shared by connecting,
 * writing and closing, so they never touch the socket at the same time. Incoming lines, sent
 * confirmations and connection loss reach the caller only through IClientListener.
 */
package fx.dev.memento.ssl;

import android.util.Log;

import fx.dev.memento.helper.Persistence;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ssl.AbstractVerifier;

public class SSLClient {

    private final String mHost;
    private final int mPort;
    private Lock mSocketThreadLock = new ReentrantLock(true);
    private BufferedWriter mServerWriter;
    private IClientListener mDataListener;
    /**
     * Static, so every SSLClient instance shares it; isConnected and close act on whichever socket
     * was created last.
     */
    private static Socket socket;
    private SSLReceiverThread receiver;
    private SSLSocketFactory socketFactory;

    public SSLClient(String host, int port) {
        Log.d("memento", "SSLClient instantiated.");
        this.mHost = host;
        this.mPort = port;

        try {

            // Every failure while building the context is only logged, so in that case
            // socketFactory stays null afterwards.
            SSLContext sc = SSLContextFactory.getInstance().makeContext(Persistence.readAsset("chatserver_example.crt"));
            socketFactory = sc.getSocketFactory();


        } catch (CertificateException e) {
            e.printStackTrace();
            Log.d("memento", "IOException, Could initialize SSL server: " + e.getMessage());
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
            Log.d("memento", "UnrecoverableKeyException, Could initialize SSL server: " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.d("memento", "NoSuchAlgorithmException, Could initialize SSL server: " + e.getMessage());
        } catch (KeyStoreException e) {
            e.printStackTrace();
            Log.d("memento", "KeyStoreException, Could initialize SSL server: " + e.getMessage());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("memento", "CertificateException, Could initialize SSL server: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("memento", "SSL Handshake succeeded");
    }

    public void establishConnection() {
        Log.d("memento", "Trying to establish connection with memento server");
        try {
            // The lock is held across socket creation and connect, so a writer or close thread
            // waiting on it runs only after this attempt has ended.
            mSocketThreadLock.lock();

            socket = socketFactory.createSocket();

            // The reader is built before connect but started only after it succeeds; it gets the
            // listener current at this moment.
            receiver = new SSLReceiverThread(socket, mDataListener);
            SocketAddress sockaddr = new InetSocketAddress(mHost, mPort);
            socket.connect(sockaddr);
            receiver.start();
            OutputStream out = socket.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(out);
            // The writer exists only after a successful connect; on failure mServerWriter keeps
            // its previous value, which is null on the first attempt.
            mServerWriter = new BufferedWriter(writer, 8 * 1024);
            Log.d("memento", "Connection with memento server established");

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("memento", "Could not connect to memento server: " + e.getMessage());
        } finally {
            mSocketThreadLock.unlock();
        }
    }

    public void setDataListener(IClientListener listener) {
        this.mDataListener = listener;
        // Forwarding to a running reader thread lets the listener be swapped without reconnecting.
        if (receiver != null) {
            receiver.setDataListener(listener);
        }

    }

    public void close() {
        Log.d("memento", "Trying to shutdown SSLClient, disconnecting form the Server");
        // Closing runs on its own thread, which waits for the lock so it does not cut off a write
        // or connect in progress.
        Thread closeSocketThread = new Thread(new Runnable() {

            @Override
            public void run() {
                mSocketThreadLock.lock();
                if (!socket.isClosed()) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                mSocketThreadLock.unlock();
            }
        });
        // The close thread is started only if a socket exists when close is called.
        if (socket != null) {
            closeSocketThread.start();
        }
    }

    public void send(String message) {
        assert mServerWriter != null;
        // Each call starts its own writer thread and returns at once, with the outcome reported
        // only through the listener; because the threads race for the lock, two quick calls may
        // reach the server in either order.
        WriteToServerThread writeToServerThread = new WriteToServerThread(mServerWriter, message, mDataListener, mSocketThreadLock);
        writeToServerThread.start();
    }

    /**
     * After sending the message, the listener will be notified with the hash that it has been sent.
     *
     * @param message
     * @param hash
     */
    public void sendWithConfirmation(String message, String hash) {
        assert mServerWriter != null;
        // The hash is passed to messageSent after the line is flushed; a null or empty hash
        // suppresses that callback.
        WriteToServerThread writeToServerThread = new WriteToServerThread(mServerWriter, message, hash, mDataListener, mSocketThreadLock);
        writeToServerThread.start();
    }

    public boolean isConnected() {
        // After a failed connect the socket exists but is not connected, so this returns false.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * Accepts a host only when it exactly equals one of the allowHost entries; the certificate
     * names in cns and subjectAlt are not looked at.
     */
    public class MyHostVerifier extends AbstractVerifier {

        String[] allowHost = {
                "chatserver.example"
        };

        @Override
        public void verify(String host, String[] cns, String[] subjectAlt) throws SSLException {
            for (int i = 0; i < allowHost.length; i++) {
                if (allowHost[i].equals(host)) {
                    return;
                }
            }
            throw new SSLException("Host NOT allowed!..: " + host);
        }

    }

    /**
     * Callbacks run on the reader and writer threads, not on the caller's thread: connectionLost
     * when reading ends or a write fails, dataReceived once per line, messageSent with the
     * confirmation hash.
     */
    public interface IClientListener {

        public void connectionLost();

        public void dataReceived(String data);

        public void messageSent(String successMessage);

        public void clientAuthenticated();
    }

}
