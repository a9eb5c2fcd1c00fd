/*
 * Reads the server's stream line by line on its own thread and hands each line to the listener,
 * then reports connection loss once reading stops.
 */
package fx.dev.memento.ssl;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

class SSLReceiverThread extends Thread {
    private final Socket mSocket;
    private SSLClient.IClientListener mListener;
    /**
     * Checked only between lines, so cancel does not interrupt a readLine that is blocked waiting
     * for data.
     */
    private boolean mCancel;


    public void cancel() {
        mCancel = true;
    }

    public SSLReceiverThread(Socket s, SSLClient.IClientListener dataListener) {
        this.mSocket = s;
        this.mListener = dataListener;
        this.mCancel = false;
    }

    @Override
    public void run() {
        Log.d("memento","..ReceiverThread Started");
        BufferedReader input;
        try {
            input = new BufferedReader(new InputStreamReader(mSocket.getInputStream()), 8192);
            String response = input.readLine();
            while (!mCancel && response != null) {
                if (mListener != null) {
                    mListener.dataReceived(response);
                }
                response = input.readLine();
            }
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("memento", "Excpetion Message: " + e.getMessage());
        } finally {
            if(mListener != null) {
                // Runs after end of stream, after cancel and after any exception alike, so the
                // listener sees every stop as a lost connection.
                mListener.connectionLost();
            }
        }
        Log.d("memento","..ReceiverThread Ended");
    }

    void setDataListener(SSLClient.IClientListener dataListener) {
        this.mListener = dataListener;
    }
}
