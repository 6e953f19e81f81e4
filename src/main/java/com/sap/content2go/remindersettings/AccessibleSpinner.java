package com.sap.content2go.remindersettings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Spinner UI but only captures focus events when it is selected by accessibility services.
 * see {@link #onInitializeAccessibilityEvent(AccessibilityEvent)}
 */
public class AccessibleSpinner extends AppCompatSpinner {

    public AccessibleSpinner(Context context) {
        super(context);
    }

    public AccessibleSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccessibleSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only initializes accessibility events when the spinner gains accessibility focus, so that
     * TalkBack can treat the spinner as the active element on screen and read its content
     * description and info.
     */
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        // Other event types skip the base initialization, so they carry none of the spinner's
        // class, text or state.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            super.onInitializeAccessibilityEvent(event);
        }
    }
}
