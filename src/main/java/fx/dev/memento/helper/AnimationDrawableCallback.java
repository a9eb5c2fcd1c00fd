package fx.dev.memento.helper;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Callback of an AnimationDrawable that keeps the view showing it drawing and scheduling the
 * frames, and reports once when the last frame is reached.
 */
public abstract class AnimationDrawableCallback implements Drawable.Callback {

    private final Drawable mLastFrame;
    private final View mView;
    private boolean mCompleted;

    public AnimationDrawableCallback(AnimationDrawable animationDrawable, View view) {
        mLastFrame = animationDrawable.getFrame(animationDrawable.getNumberOfFrames() - 1);
        mView = view;
        // a drawable holds its callback only weakly: the view keeps this one while it shows the animation
        view.setTag(this);
    }

    public abstract void onAnimationComplete();

    @Override
    public void invalidateDrawable(Drawable who) {
        mView.invalidateDrawable(who);
        if (!mCompleted && who.getCurrent() == mLastFrame) {
            mCompleted = true;
            onAnimationComplete();
        }
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        mView.scheduleDrawable(who, what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        mView.unscheduleDrawable(who, what);
    }
}
