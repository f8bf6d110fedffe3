/*
 * Reuses TermsActivity's layout and setup, then swaps its text for the privacy HTML, so
 * super.onCreate must run first to set up txtRules.
 */
package com.torrerex.quizmix;

import android.os.Bundle;
import android.text.Html;

/**
 * The privacy notice: TermsActivity's screen with the privacy text.
 */
public class PrivacyActivity extends TermsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        txtRules.setText(Html.fromHtml(getString(R.string.privacy_string)));
    }
}
