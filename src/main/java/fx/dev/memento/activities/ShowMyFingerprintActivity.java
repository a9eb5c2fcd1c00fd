/*
 * Displays the user's own name and key fingerprint, as shortened colon-separated text and as a QR
 * code of the full, unshortened fingerprint. The code is sized from the screen at 90 percent of
 * its width and half its height, e.g. 972 by 960 pixels on a 1080 by 1920 display.
 */
package fx.dev.memento.activities;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import fx.dev.memento.R;
import fx.dev.memento.helper.QRCodeEncoder;
import fx.dev.memento.helper.SimpleCrypto;
import fx.dev.memento.model.Memory;

public class ShowMyFingerprintActivity extends BaseActivity {

    private TextView mFingerprintLabel;
    private TextView mNameLabel;
    private ImageView mImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_fingerprint);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mFingerprintLabel = (TextView) findViewById(R.id.fingerprint_label);
        mNameLabel = (TextView) findViewById(R.id.my_name_label);
        mImage = (ImageView) findViewById(R.id.fingerprint_qr_code_image);

        String fingerprint = SimpleCrypto.getFingerPrintAsString(Memory.rsaKeys.getPublic());
        String fingerprintString = makeHumanReadable(fingerprint);

        mFingerprintLabel.setText(fingerprintString);
        mNameLabel.setText(Memory.myName);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        // Display.getSize exists from HONEYCOMB_MR2 on; older versions fall back to the separate
        // width and height getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            size.set(display.getWidth(), display.getHeight());
        }

        try {
            // The QR code encodes the raw fingerprint, not the shortened label text.
            Bitmap bitmap = QRCodeEncoder.encodeAsBitmap(
                    fingerprint,
                    BarcodeFormat.QR_CODE,
                    (int)(size.x * 0.9f),
                    (int)(size.y * 0.5f));
            mImage.setImageBitmap(bitmap);
        } catch (WriterException e) {
            // On an encoding failure the stack trace is printed and the image view stays empty.
            e.printStackTrace();
        }
    }

    // drops the last 20 characters and separates the rest into colon-separated pairs
    private String makeHumanReadable(String fingerprintRaw)
    {
        // Same shortening as in ManualAuthenticationActivity: 26 characters keep the first 6,
        // a1b2c3, giving a1:b2:c3.
        String shortenedFingerprintRaw = fingerprintRaw.substring(0, fingerprintRaw.length() - 20);
        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < shortenedFingerprintRaw.length(); i+=2)
        {
            sb.append(shortenedFingerprintRaw.charAt(i));
            sb.append(shortenedFingerprintRaw.charAt(i + 1));
            sb.append(':');
        }

        sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }

    @Override
    protected void showNotConnected() {

    }

    @Override
    protected void showConnected() {

    }
}
