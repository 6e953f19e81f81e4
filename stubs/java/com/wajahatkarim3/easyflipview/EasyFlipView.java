// Stand-in for the EasyFlipView library (no version is served on Maven Central): a frame with two
// children, the back side first and the front side second, that shows one side at a time.
package com.wajahatkarim3.easyflipview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class EasyFlipView extends FrameLayout {

    /** The side that shows. */
    public enum FlipState {
        FRONT_SIDE, BACK_SIDE
    }

    private FlipState mFlipState = FlipState.FRONT_SIDE;

    public EasyFlipView(Context context) {
        super(context);
    }

    public EasyFlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        showSide();
    }

    /** Turns the view over: the hidden side shows. */
    public void flipTheView() {
        mFlipState = mFlipState == FlipState.FRONT_SIDE ? FlipState.BACK_SIDE : FlipState.FRONT_SIDE;
        showSide();
    }

    public FlipState getCurrentFlipState() {
        return mFlipState;
    }

    private void showSide() {
        if (getChildCount() < 2) {
            return;
        }
        View back = getChildAt(0);
        View front = getChildAt(1);
        back.setVisibility(mFlipState == FlipState.BACK_SIDE ? VISIBLE : GONE);
        front.setVisibility(mFlipState == FlipState.FRONT_SIDE ? VISIBLE : GONE);
    }
}
