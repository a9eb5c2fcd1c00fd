/*
 * Registration screen for a new user: a region and a phone number are entered, and the formatted
 * number becomes the preferred name. The save click only hides the form and starts the service's
 * setup thread; setupCompleted then asks the server whether the hashed name is free, and
 * usernameStatus receives the answer. A free name leads to RSA key generation, saving of settings
 * and authentication on a background thread, while a taken name brings the form back. The screen
 * closes once authentication or a contact update arrives.
 */
package fx.dev.memento.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.i18n.phonenumbers.NumberParseException;

import fx.dev.memento.R;
import fx.dev.memento.helper.JsonCon;
import fx.dev.memento.helper.Persistence;
import fx.dev.memento.helper.SimpleCrypto;
import fx.dev.memento.helper.SimplePhone;
import fx.dev.memento.model.Memory;
import fx.dev.memento.model.PhoneRegion;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.List;
import java.util.Locale;

public class EnterNumberActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set in onClick and read later by setupCompleted and the key thread; while it is null,
     * setupCompleted sends nothing.
     */
    private String myPreferredName;
    private Button mSaveButton;
    private EditText mNumberField;
    private ProgressBar mProgress;
    private TextView mWaitMessage;
    private Spinner mRegionDropDownList;
    private SimplePhone phone;
    /**
     * Kept in the same order as the spinner items, so a spinner position indexes this list
     * directly.
     */
    private List<PhoneRegion> phoneRegions;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enter_number);

        mSaveButton = (Button) findViewById(R.id.savePhoneNumberButton);
        mNumberField = (EditText) findViewById(R.id.phoneNumberInputField);
        mProgress = (ProgressBar) findViewById(R.id.enterNumberProgress);
        mWaitMessage = (TextView) findViewById(R.id.generateKeyWaitMessageTextView);

        mRegionDropDownList = (Spinner) findViewById(R.id.regionPicker);
        phoneRegions = SimplePhone.getRegionList();
        List<String> list = SimplePhone.regionsToStrings(phoneRegions);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mRegionDropDownList.setAdapter(dataAdapter);

        // Must follow loading phoneRegions and setting the adapter, because it selects by
        // position.
        DetectAndSetRegion();

        mSaveButton.setOnClickListener(this);

        phone = new SimplePhone(this);

        showUi();

        Log.d("memento", "EnterNumber Activity has been created");
    }

    /**
     * Selects the entry whose region code equals the default locale's country, ignoring case, e.g.
     * country DE matches code de. Every entry is checked, so with several matches the last one
     * wins; with none, the spinner keeps its first entry.
     */
    private void DetectAndSetRegion() {
        Locale currentLocale = Locale.getDefault();
        String isoCountryCode = currentLocale.getCountry();
        int pos = 0;
        for (PhoneRegion region : phoneRegions) {
            if (region.getRegionCode().equalsIgnoreCase(isoCountryCode))
                mRegionDropDownList.setSelection(pos);
            pos++;
        }
    }

    /**
     * hideUi and showUi switch the same five views in opposite directions: the form is shown and
     * progress hidden, or the reverse while setup runs.
     */
    private void hideUi()
    {
        mSaveButton.setVisibility(View.GONE);
        mNumberField.setVisibility(View.GONE);
        mRegionDropDownList.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
        mWaitMessage.setVisibility(View.VISIBLE);
    }

    private void showUi()
    {
        mSaveButton.setVisibility(View.VISIBLE);
        mNumberField.setVisibility(View.VISIBLE);
        mRegionDropDownList.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);
        mWaitMessage.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed()
    {
        // kill the whole process so that no setup thread keeps running
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated, so the options menu stays empty.
        return true;
    }

    @Override
    public void onClick(final View view)
    {
        // An empty field makes the click do nothing, without any feedback.
        if(mNumberField.getText().length() != 0)        // Check if the user specifed a number
        {
            if(!phone.isConnected())    //         Check network connectivity
                Memory.toast(this, getString(R.string.no_network), Toast.LENGTH_SHORT);
            else
            {
                /* Hide keyboard on button press*/
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                EasyTracker easyTracker = EasyTracker.getInstance(this);

                easyTracker.send(MapBuilder.createEvent("ui_action",     // Event category
                        "button_press",  // Event action
                        "save_number_button",   // Event label
                        null).build()            // Event value
                );

                //  switch UI elements to reflect that the app is now doing some heavy lifting
                hideUi();

                //         Get the region and number the user specified
                Memory.userRegion = phoneRegions.get(mRegionDropDownList.getSelectedItemPosition()).getRegionCode();
                try {
                    // If the input cannot be parsed as a phone number, the trimmed raw text
                    // becomes the preferred name instead.
                    myPreferredName = SimplePhone.formatNumber(mNumberField.getText().toString());
                } catch (NumberParseException e) {
                    myPreferredName = mNumberField.getText().toString().trim();
                }

                // Set up the App in the background to avoid ANR messages as the Memento service binding takes some time
                mementoService.startSetupThread();

            }
        }
    }

    // called directly after the setup in the service was completed
    @Override
    public void setupCompleted()
    {
        // Send request to see if the desired username can be used
        if(myPreferredName != null)
        {
            // Only the hash of the preferred name goes to the server, together with the device id
            // value from SimplePhone.
            String deviceIdHash = phone.GetDeviceId();
            Memory.client.send(
                    JsonCon.getAskForUsernameAvailability(
                            SimpleCrypto.hash(myPreferredName),
                            deviceIdHash));
        }
    }

    // called by a message from the server
    @Override
    public void usernameStatus(String myName, boolean available)
    {
        // May be called off the UI thread, so the refusal path posts its toast and the form
        // restore with runOnUiThread.
        if(available)
        {
                // New thread to avoid ANR messages as generating the Key can take some time
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            // Generating a 4096-bit key pair is slow, which is why this runs on
                            // its own thread.
                            Memory.rsaKeys = SimpleCrypto.RSAGenerateKeys(4096);
                            // Keys and name are stored in Memory and written to disk before
                            // authenticate is called, and the screen closes right after.
                            Memory.setOwnName(myPreferredName);
                            Persistence.saveSettingsToDisk();
                            Log.d("memento", "generated keypair and myName saved to disk");

                                mementoService.authenticate();

                                finish();
                        } catch (NoSuchAlgorithmException e)
                        {
                            Memory.toast(EnterNumberActivity.this, "EnterNumberActivity:usernameStatus:NoSuchAlgorithmException", Toast.LENGTH_SHORT);
                            e.printStackTrace();
                        } catch (NoSuchProviderException e)
                        {
                            Memory.toast(EnterNumberActivity.this, "EnterNumberActivity:usernameStatus:NoSuchProviderException", Toast.LENGTH_SHORT);
                            e.printStackTrace();
                        }
                    }
                }).start();

        }
        else
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Memory.toast(EnterNumberActivity.this, getString(R.string.username_not_available), Toast.LENGTH_SHORT);
                    showUi();
                }
            });
        }


    }

    @Override
    public void authenticated()
    {
        super.authenticated();

        // Either this event or contactsChanged means setup is done; the isFinishing check avoids a
        // second finish when the key thread has already closed the screen.
        if(!isFinishing())
            finish();
    }

    @Override
    public void contactsChanged()
    {
        super.contactsChanged();

        if(!isFinishing())
            finish();
    }

    @Override
    protected void showNotConnected() {
    }

    @Override
    protected void showConnected() {
    }
}
