/*
 * Shows a red button behind an animated plastic cover, and tapping the uncovered button wipes this
 * user's data. A left fling plays the opening animation and a right fling plays the closing one.
 * Each animation's completion callback flips mPlasticCoverLockIsOpen, loads the opposite animation
 * and changes the hint text, so the button alternates between the two states. Touches on both the
 * button and the activity go to one GestureDetector. A single tap while the cover is open, when
 * the service is authenticated, sends the wipe command, clears local memory, disables the service
 * and opens the uninstall screen.
 */
package fx.dev.memento.activities;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import fx.dev.memento.R;
import fx.dev.memento.helper.AnimationDrawableCallback;
import fx.dev.memento.helper.JsonCon;
import fx.dev.memento.helper.SimplePhone;
import fx.dev.memento.model.Memory;

public class WipeActivity extends BaseActivity implements GestureDetector.OnGestureListener, View.OnTouchListener {

    private ImageView mRedButtonImageView;
    private TextView mRedButtonMessageView;
    /**
     * Set just before wipe() runs. From then on, onFling and onSingleTapUp ignore all input, so
     * one activity instance starts the wipe at most once.
     */
    private boolean mButtonHasBeenPressedOnce;
    /**
     * Becomes true only when the opening animation finishes and false only when the closing one
     * finishes, so a fling during an animation does not change it.
     */
    private boolean mPlasticCoverLockIsOpen;
    private GestureDetector gDetector;
    /**
     * The open and close drawables are each replaced whenever their setup method runs again. Only
     * the one matching the current cover state is shown in mRedButtonImageView.
     */
    private AnimationDrawable mOpenAnimation;
    private AnimationDrawable mCloseAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_wipe); // must be done before we can find mRedButtonImageView.
        gDetector = new GestureDetector(this, this);
        mRedButtonMessageView = (TextView) this.findViewById(R.id.bigRedButtonWarningMessages);
        mRedButtonImageView = (ImageView) this.findViewById(R.id.bigRedButton);
        mPlasticCoverLockIsOpen = false;
        mButtonHasBeenPressedOnce = false;
        // The cover starts closed, so the open animation is loaded first.
        setupOpenAnimation();
    }

    @Override
    protected void showNotConnected() {

    }

    @Override
    protected void showConnected() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * The command goes out through Memory.client, built from Memory.myNameHash and the device id,
     * before Memory.wipe() is called. The service is then disabled and the user is asked to
     * uninstall.
     */
    private void wipe() {
        Log.d("memento", "Wiping from memento server");
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        // Records the button press as an analytics event before anything is deleted.
        easyTracker.send(MapBuilder.createEvent("ui_action", "button_press", "wipe_button", null).build());
        SimplePhone phone = new SimplePhone(this);
        String idHash = Memory.myNameHash;
        String deviceIdKey = phone.GetDeviceId();

        Memory.client.send(JsonCon.getWipeCommand(idHash, deviceIdKey));
        Memory.wipe();
        mementoService.disable();
        System.gc();
        // ACTION_DELETE with a package URI opens the system uninstall prompt for the
        // fx.dev.memento package, and the user still has to confirm it.
        Intent uninstall = new Intent(Intent.ACTION_DELETE, Uri.parse("package:fx.dev.memento"));
        startActivity(uninstall);
    }

    private void setupOpenAnimation() {
        mRedButtonImageView.setImageResource(R.drawable.open_button_safety_animation);
        mRedButtonImageView.setOnTouchListener(this);
        // The cast assumes the resource is an animation-list drawable and throws
        // ClassCastException otherwise.
        mOpenAnimation = (AnimationDrawable) mRedButtonImageView.getDrawable();
        mOpenAnimation.setCallback(new AnimationDrawableCallback(mOpenAnimation, mRedButtonImageView) {
            @Override
            public void onAnimationComplete() {
                // set some class variables to indicate cover is open, now.
                WipeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPlasticCoverLockIsOpen = true;
                        // Swapping in the close animation here means the next right fling has a
                        // drawable to play.
                        setupCloseAnimation();
                        mRedButtonMessageView.setText(getString(R.string.red_button_warning));

                    }
                });
            }
        });
    }

    private void setupCloseAnimation() {
        mRedButtonImageView.setImageResource(R.drawable.close_button_safety_animation);
        mRedButtonImageView.setOnTouchListener(this);
        mCloseAnimation = (AnimationDrawable) mRedButtonImageView.getDrawable();
        // Mirrors setupOpenAnimation. When closing finishes, the cover is marked closed and the
        // open animation and swipe hint return.
        mCloseAnimation.setCallback(new AnimationDrawableCallback(mCloseAnimation, mRedButtonImageView) {
            @Override
            public void onAnimationComplete() {
                // set some class variables to indicate cover is closed, now.
                WipeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPlasticCoverLockIsOpen = false;
                        setupOpenAnimation();
                        mRedButtonMessageView.setText(getString(R.string.swipe_left_to_unlock));
                    }
                });
            }
        });

    }

    /**
     * Only horizontal distance counts; velocity and vertical movement are ignored. Example: down
     * at x=500 and up at x=350 is a 150-pixel left fling, above 120, so a closed cover opens. Up
     * at x=420 is only 80 pixels, so the method returns false.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        final int SWIPE_DISTANCE_PIXELS_THRESHOLD = 120;
        if (!mButtonHasBeenPressedOnce) {
            // Raw coordinates are screen-based, so the distance does not depend on which view
            // received the events.
            if (e1.getRawX() > e2.getRawX() && (e1.getRawX() - e2.getRawX()) > SWIPE_DISTANCE_PIXELS_THRESHOLD) {
                // FLING LEFT

                if (!mPlasticCoverLockIsOpen) {
                    mOpenAnimation.start();
                }
                // A qualifying fling is consumed even when the cover is already in the requested
                // state and no animation starts.
                return true;
            }
            if (e1.getRawX() < e2.getRawX() && (e2.getRawX() - e1.getRawX()) > SWIPE_DISTANCE_PIXELS_THRESHOLD) {
                // FLING RIGHT
                if (mPlasticCoverLockIsOpen) {
                    mCloseAnimation.start();
                }
                return true;
            }

        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * The button's touches and the activity's own touches go to the same detector, so flings work
     * wherever they start.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gDetector.onTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        return gDetector.onTouchEvent(me);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Taps do nothing until the cover is open, and nothing after the first successful press.
        if (!mButtonHasBeenPressedOnce && mPlasticCoverLockIsOpen) {
            // check that we have connection before destroying the world
            if (mementoService.isAuthenticated()) {
                mRedButtonImageView.setImageResource(R.drawable.button6);
                // Set before wipe() so that gestures arriving during the wipe are ignored.
                mButtonHasBeenPressedOnce = true;
                mRedButtonMessageView.setText(getString(R.string.red_button_activated_message));
                Memory.toast(this, "Apocalypse initiated.", Toast.LENGTH_SHORT);
                this.wipe();
                return true;
            }
            else {
                Memory.toast(this, "Error: memento unreachable.", Toast.LENGTH_SHORT);
            }
        }
        return false;
    }
}
