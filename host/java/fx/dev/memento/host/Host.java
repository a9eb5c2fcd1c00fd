/*
 * The host's part of running memento under Robolectric, which stands in for the phone: Robolectric
 * creates the Application from the manifest; the host creates MementoService and hands its binder
 * to bindService (Robolectric doesn't), starts the launcher, and opens and closes the screens the
 * app asks for, as Android would.
 */
package fx.dev.memento.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import fx.dev.memento.service.MementoService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    /** What the app asked of the system rather than of itself, such as the uninstall dialog. */
    public final List<Intent> systemIntents = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> mScreens = new ArrayList<>();
    private ServiceController<MementoService> mService;
    private Bundle mSavedState;

    public Host(String deviceId) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
    }

    /** The user taps the launcher icon: the service the app started runs, then the launcher's screen. */
    public Activity start() {
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public MementoService service() {
        return mService == null ? null : mService.get();
    }

    public Activity front() {
        return mScreens.isEmpty() ? null : top().get();
    }

    private ActivityController<? extends Activity> top() {
        return mScreens.get(mScreens.size() - 1);
    }

    /** Opens a screen as Android would for this intent, then follows the app; returns the screen in front. */
    public Activity open(Intent intent) {
        startServices();
        ComponentName component = intent.getComponent();
        if (component == null) {
            systemIntents.add(intent);
            return update();
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> screen : mScreens) {
                screen.get().finish();
            }
            closeFinished();
        }
        if (front() != null) {
            top().pause();
        }
        launch(intent, null);
        return update();
    }

    /** A screen that finishes in onCreate is destroyed at once and the one below comes back, as on Android. */
    private void launch(Intent intent, Bundle savedState) {
        ActivityController<? extends Activity> screen;
        try {
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        screen.create(savedState);
        if (screen.get().isFinishing()) {
            screen.destroy();
            if (front() != null) {
                top().resume();
            }
            return;
        }
        screen.start();
        if (savedState != null) {
            screen.restoreInstanceState(savedState);
        }
        mScreens.add(screen.postCreate(savedState).resume().visible());
    }

    /** Follows the app: runs the services it started, closes the screens it finished and opens the ones it started. */
    public Activity update() {
        startServices();
        closeFinished();
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? front() : open(next);
    }

    /** The screen in front goes to the background and saves its state. */
    public void background() {
        ActivityController<? extends Activity> screen = top();
        mSavedState = new Bundle();
        screen.pause().saveInstanceState(mSavedState).stop();
    }

    /** The system ends the screen in the background; the user comes back and it is made anew from its saved state. */
    public Activity recreate() {
        ActivityController<? extends Activity> screen = mScreens.remove(mScreens.size() - 1);
        screen.destroy();
        launch(screen.getIntent(), mSavedState);
        return update();
    }

    /** The app's process ends: its screens and its service are destroyed, and nothing of it connects again. */
    public void stop() {
        for (ActivityController<? extends Activity> screen : mScreens) {
            screen.get().finish();
        }
        closeFinished();
        if (mService != null) {
            mService.get().disable();
            mService.destroy();
        }
    }

    private void startServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (mService == null) {
                mService = Robolectric.buildService(MementoService.class, intent).create();
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MementoService.class), mService.get().onBind(intent));
            }
            mService.withIntent(intent).startCommand(0, 1);
        }
    }

    private void closeFinished() {
        for (int i = mScreens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> screen = mScreens.get(i);
            if (screen.get().isFinishing()) {
                boolean inFront = i == mScreens.size() - 1;
                mScreens.remove(i);
                if (inFront) {
                    screen.pause();
                }
                screen.stop().destroy();
                if (inFront && front() != null) {
                    top().resume();
                }
            }
        }
    }

    /** What the screen in front holds, one view a line. */
    public static String describe(Activity screen) {
        StringBuilder sb = new StringBuilder(screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"\n");
        describe(screen.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void describe(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            sb.append("  ").append(view.getClass().getSimpleName()).append(": ")
                    .append(text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")").append('\n');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            sb.append("  ").append(view.getClass().getSimpleName()).append(": [image]\n");
        } else if (view instanceof AdapterView && !(view instanceof Spinner)) {
            AdapterView<?> list = (AdapterView<?>) view;
            sb.append("  ").append(view.getClass().getSimpleName()).append(": ").append(list.getCount()).append(" rows\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), sb);
            }
        }
    }
}
