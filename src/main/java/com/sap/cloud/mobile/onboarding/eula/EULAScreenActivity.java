/*
 * Activity that reads EULAScreenSettings from its starting intent, applies the title and URL when
 * they are set, and wires two buttons that finish with RESULT_OK or RESULT_CANCELED. A null
 * setting leaves the layout's own value in place.
 */
package com.sap.cloud.mobile.onboarding.eula;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sap.cloud.mobile.onboarding.R;

/**
 * Shows a license agreement from a URL. Confirming ends the screen with {@code RESULT_OK},
 * rejecting (or going back) with {@code RESULT_CANCELED}.
 */
public class EULAScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_activity_eula);
        // The settings come from the starting intent, so the caller must put them there with
        // saveToIntent before starting the activity.
        EULAScreenSettings settings = new EULAScreenSettings(getIntent());

        TextView title = findViewById(R.id.onboarding_eula_title);
        if (settings.getEULATitle() != null) {
            title.setText(settings.getEULATitle());
        }
        WebView content = findViewById(R.id.onboarding_eula_content);
        if (settings.getEULAUrl() != null) {
            // The WebView is loaded only when a URL is given; otherwise it stays empty.
            content.loadUrl(settings.getEULAUrl());
        }
        setUpButton(findViewById(R.id.onboarding_eula_confirm), settings.getEULAButtonConfirm(), RESULT_OK);
        setUpButton(findViewById(R.id.onboarding_eula_reject), settings.getEULAButtonReject(), RESULT_CANCELED);
    }

    private void setUpButton(Button button, String text, int resultCode) {
        if (text != null) {
            button.setText(text);
            // A null text keeps the layout's label and visibility. An empty text hides the button,
            // and any other text shows it.
            button.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        }
        button.setOnClickListener(view -> {
            // The result is set before finish so that the caller receives this code.
            setResult(resultCode);
            finish();
        });
    }
}
