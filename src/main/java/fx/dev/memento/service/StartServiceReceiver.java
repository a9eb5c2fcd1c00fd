/*
 * Starts MementoService with an explicit intent on every broadcast this receiver gets, without
 * looking at the incoming intent's action or extras.
 */
package fx.dev.memento.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver receiving the message to start the MementoService.
 */
public class StartServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, MementoService.class);
        context.startService(service);
    }
}
