/*
 * Writes one message line to the server on its own thread while holding the socket lock shared
 * with SSLClient, so writes, connects and closes don't overlap, and then reports success or
 * failure to the listener.
 */
package fx.dev.memento.ssl;

import android.util.Log;

import java.io.BufferedWriter;
import java.util.concurrent.locks.Lock;

class WriteToServerThread extends Thread {
    private final BufferedWriter mServerWriter;
    private final String mMessage;
    private final Lock mSocketThreadLock;
    private String mHash; //if hash is set, on success the callback will be triggered
    private SSLClient.IClientListener mListener;


    public WriteToServerThread(final BufferedWriter serverWriter, final String message, SSLClient.IClientListener listener, final Lock socketLock) {
        this(serverWriter, message, null, listener, socketLock);
    }

    public WriteToServerThread(final BufferedWriter serverWriter, final String message, final String hash, SSLClient.IClientListener listener, final Lock socketLock) {
        this.mSocketThreadLock = socketLock;
        this.mListener = listener;
        this.mServerWriter = serverWriter;
        this.mMessage = message;
        this.mHash = hash;
    }

    @Override
    public void run() {
        Log.d("memento","..writeToServerThread Started");
        try {
            Log.d("memento", "Trying to send message");
            mSocketThreadLock.lock();
            try {
                // CRLF ends the message line, and flushing inside the lock sends the whole line
                // before another thread can write.
                mServerWriter.write(mMessage + "\r\n");

                mServerWriter.flush();
            } finally {
                mSocketThreadLock.unlock();
            }
            //tell the listener that the message has been sent
            if (mHash != null && !mHash.equals("") && mListener != null){
                mListener.messageSent(mHash);
            }

        } catch (Exception e) {
            if (mListener != null) {
                mListener.connectionLost();
            }
            e.printStackTrace();
            Log.d("memento", "Exception while writing to network: " + e.getMessage());
        }
        Log.d("memento","..writeToServerThread Ended");
    }
}
