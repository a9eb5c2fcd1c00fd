package fx.dev.memento.app;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import fx.dev.memento.activities.EnterNumberActivity;
import fx.dev.memento.helper.PRNGFixes;
import fx.dev.memento.helper.Persistence;
import fx.dev.memento.model.Memory;
import fx.dev.memento.service.MementoService;

import java.security.Security;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Application entry point: sets up crypto, memory and persistence, then either resumes a stored
 * identity or sends the user to enter a number, and always starts the service.
 */
public class MementoApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {
    static {
        // Runs once when the class loads, before onCreate, so the provider at position 1 wins over
        // platform providers for every later crypto lookup.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    @Override
    public void onCreate() {
        // The listener is registered before super.onCreate and before any settings are loaded.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);
        super.onCreate();

        // apply the SecureRandom fixes before any crypto is used
        PRNGFixes.apply();

        Log.d("memento", "Application Startup");
        // Memory must be set up before loadSettingsFromDisk fills its static fields.
        Memory.setup();
        // Must run before any Persistence call, since every file method uses the stored context.
        Persistence.setup(this); // make persistence able to store/load data from disk

        boolean foundSettings; // if the setting File can not be found, the user becomes prompted to enter a number and retrieve a new identity

        if (Persistence.fileExists("settings.dat")) {
            Log.d("memento", "settings.dat found, loading data from disk");
            // load settings (own name, RSA keys, version, region)
            Persistence.loadSettingsFromDisk();
            // Set when the stored version differs from the installed one; a failed JSON parse
            // sets the stored version to 6, which also counts as changed.
            boolean versionChanged = false;
            int curVersion = MementoService.getVersionCode(this);
            if (curVersion != Memory.versionCodeOfSettings) {
                versionChanged = true;
            }
            if (versionChanged) {
                Persistence.delete("settings.dat"); // rewritten below with the current version if the settings are usable
            }

            // A parse error can leave name or keys null; then the deleted or unusable file leads
            // to a new identity.
            if (Memory.rsaKeys == null || Memory.myName == null) {
                // the loaded settings are incomplete and can not be used
                foundSettings = false;
            } else {
                foundSettings = true;
                if (versionChanged) {
                    Persistence.saveSettingsToDisk();
                }
            }
        } else {
            // settings.dat not found
            foundSettings = false;
        }

        if (!foundSettings) {
            Log.d("memento", "settings.dat NOT found, starting EnterNumberActivity");

            // launches enter number screen
            Intent i = new Intent(this, EnterNumberActivity.class);
            // Starting an activity from an Application context needs a new task.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }

        // launch service
        startService(new Intent(this, MementoService.class));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The statement does nothing, so preference changes currently have no effect.
        if (key.equals("")) ;
    }
}
