// Host part: the device's drawing of a view's animation, for the pull-to-refresh spinner (androidx
// SwipeRefreshLayout's CircleImageView). Robolectric runs a view's animation without drawing it, so the view is
// never told that its animation started or ran to its end (View.onAnimationStart / onAnimationEnd), which the
// spinner passes on to the layout: a pull would never reach the refresh listener.
package stubs.host;

import android.os.SystemClock;
import android.view.animation.Animation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "androidx.swiperefreshlayout.widget.CircleImageView", isInAndroidSdk = false)
public class SpinnerAnimationStandIn extends ShadowView {

    /** Tells the view of its animation's start and, once it has run its duration (not cleared early), its end. */
    @Override
    protected void setAnimation(Animation animation) {
        super.setAnimation(animation);
        if (animation == null) {
            return;
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
                ReflectionHelpers.callInstanceMethod(realView, "onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animation a) {
                if (SystemClock.uptimeMillis() >= a.getStartTime() + a.getStartOffset() + a.getDuration()) {
                    ReflectionHelpers.callInstanceMethod(realView, "onAnimationEnd");
                }
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
    }
}
