/*
 * Lets the user compare their own key fingerprint with that of the contact placed in
 * Memory.contactForManualAuthentication before launch, both shortened and grouped with colons. The
 * confirm button stores the checkbox state as the contact's authenticated flag, saves all contacts
 * to disk and closes the screen, so confirming with the box unchecked clears an earlier
 * verification.
 */
package fx.dev.memento.activities;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import fx.dev.memento.R;
import fx.dev.memento.helper.Persistence;
import fx.dev.memento.helper.SimpleCrypto;
import fx.dev.memento.model.MementoContact;
import fx.dev.memento.model.Memory;

public class ManualAuthenticationActivity extends BaseActivity implements View.OnClickListener {

    private MementoContact mContactForAuthentication;
    private TextView mMyFingerprintLabel;
    private TextView mTheirFingerprintLabel;
    private Button mAcceptedButton;
    private CheckBox mVerifiedCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_authentication);

        // Keeps the display on while the fingerprints are compared.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Read once at creation, so the shared field must be set before this screen starts.
        mContactForAuthentication = Memory.contactForManualAuthentication;

        mMyFingerprintLabel = (TextView) findViewById(R.id.my_fp_label);
        mTheirFingerprintLabel = (TextView) findViewById(R.id.their_fp_label);

        mAcceptedButton = (Button) findViewById(R.id.authentication_accepted_button);
        mVerifiedCheckBox = (CheckBox) findViewById(R.id.verified_checkbox);


        String myFingerprint = SimpleCrypto.getFingerPrintAsString(Memory.rsaKeys.getPublic());
        String myFingerprintHumanReadable = makeHumanReadable(myFingerprint);

        mMyFingerprintLabel.setText(getString(R.string.me) + "\n" + myFingerprintHumanReadable);
        mTheirFingerprintLabel.setText(mContactForAuthentication.getName() + "\n" + makeHumanReadable(SimpleCrypto.getFingerPrintAsString(mContactForAuthentication.getRsaPublicKey())));

        mAcceptedButton.setOnClickListener(this);
    }

    // drops the last 20 characters and separates the rest into colon-separated pairs
    private String makeHumanReadable(String fingerprintRaw)
    {
        // Example: a 26-character input keeps its first 6 characters, a1b2c3, and the result is
        // a1:b2:c3. Characters are read in pairs, so the shortened text is expected to have an
        // even, non-zero length.
        String shortenedFingerprintRaw = fingerprintRaw.substring(0, fingerprintRaw.length() - 20);
        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < shortenedFingerprintRaw.length(); i+=2)
        {
            sb.append(shortenedFingerprintRaw.charAt(i));
            sb.append(shortenedFingerprintRaw.charAt(i + 1));
            sb.append(':');
        }

        // Removes the colon left after the last pair.
        sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }

    @Override
    protected void showNotConnected() {    }

    @Override
    protected void showConnected() {    }

    @Override
    public void onClick(View v) {

        // The checkbox decides the flag whichever way it is set, including unchecked.
        boolean manuallyAuthenticated = mVerifiedCheckBox.isChecked();

        mContactForAuthentication.setAuthenticated(manuallyAuthenticated);
        Persistence.saveContactsToDisk();
        finish();
    }
}
