/*
 * Base of the app's screens. It binds MementoService in onCreate and unbinds it in onDestroy. When
 * the binding connects, and again on each resume, it registers itself as the service's single
 * listener. A screen that pauses while finishing clears the listener. Binding, resume,
 * authentication and network changes all refresh the connection views through
 * updateConnectionViews. Subclasses supply the two show methods and override the event callbacks
 * they display; here those callbacks do nothing. The options items for the fingerprint and wipe
 * screens are handled here for every screen.
 */
package fx.dev.memento.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.widget.Toast;

import fx.dev.memento.R;
import fx.dev.memento.model.ChatMessage;
import fx.dev.memento.model.MementoContact;
import fx.dev.memento.model.Memory;
import fx.dev.memento.service.MementoService;

/**
 * Every screen binds MementoService and, while in front, receives its events. The views follow
 * the connection state through showConnected and showNotConnected, always on the UI thread.
 */
public abstract class BaseActivity extends Activity implements IInternalMessages {

    /**
     * Set only once the binding connects and cleared when it drops, so it is null during onCreate
     * and possibly in the first onResume; every use checks it first.
     */
    protected MementoService mementoService;
    /**
     * True between onResume and onPause.
     */
    protected boolean mActivityVisible;

    /**
     * Held in a field because unbindService in onDestroy must get the same connection object that
     * bindService got.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be MementoService.MyBinder; getService unwraps the service object
            // from it.
            mementoService = ((MementoService.MyBinder) binder).getService();
            // Registers at once, because onResume may already have run while mementoService was
            // still null and so registered nothing.
            mementoService.setListener(BaseActivity.this);
            serviceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mementoService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BIND_AUTO_CREATE creates the service if it is not running. The connection arrives later
        // through mConnection, not inside this call.
        bindService(new Intent(this, MementoService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityVisible = true;
        // A screen that comes back to the front takes the listener back from the screen that was
        // above it.
        if (mementoService != null) {
            mementoService.setListener(this);
        }
        updateConnectionViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActivityVisible = false;
        // a screen that is closing stops listening; the one coming to the front registers on resume
        if (isFinishing() && mementoService != null) {
            mementoService.setListener(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService in onCreate.
        unbindService(mConnection);
    }

    protected abstract void showNotConnected();

    protected abstract void showConnected();

    /**
     * Posted with runOnUiThread, so listener callbacks may call it from any thread and the views
     * still change on the UI thread.
     */
    private void updateConnectionViews() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An unbound screen counts as not connected, the same as a bound but
                // unauthenticated one.
                if (mementoService != null && mementoService.isAuthenticated()) {
                    showConnected();
                } else {
                    showNotConnected();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here fall through to Activity's default handling, which reports them
        // as not consumed.
        switch (item.getItemId()) {
            case R.id.action_show_fingerprint:
                startActivity(new Intent(this, ShowMyFingerprintActivity.class));
                return true;
            case R.id.action_open_wipe:
                startActivity(new Intent(this, WipeActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs from onServiceConnected right after this screen became the listener, so the views
     * reflect the state at bind time.
     */
    @Override
    public void serviceBound() {
        updateConnectionViews();
        // the server may have refused this version before the screen was listening
        if (Memory.runningOldClient) {
            oldClient();
        }
    }

    @Override
    public void authenticated() {
        updateConnectionViews();
    }

    @Override
    public void networkChanged(boolean connectedOrConnecting) {
        updateConnectionViews();
    }

    @Override
    public void oldClient() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Memory.toast(BaseActivity.this, getString(R.string.old_client), Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * The callbacks from here on do nothing by default; a subclass overrides only the events it
     * shows.
     */
    @Override
    public void usernameStatus(String myName, boolean available) {
    }

    @Override
    public void setupCompleted() {
    }

    @Override
    public void contactsChanged() {
    }

    @Override
    public void messageReceived(MementoContact senderContact, ChatMessage processedMessage) {
    }

    @Override
    public void contactVanished(MementoContact contact) {
    }

    @Override
    public void contactAppeared(MementoContact contact) {
    }

    @Override
    public void messageStateChanged(ChatMessage chatMessage) {
    }
}
