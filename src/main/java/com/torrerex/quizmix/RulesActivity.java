/*
 * Shows the game rules full screen. The rules_string resource is parsed as HTML, so its markup is
 * displayed as styled text in txtRules, and Utils then applies the regular typeface.
 */
package com.torrerex.quizmix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.WindowManager;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class RulesActivity extends AppCompatActivity {

    TextView txtRules;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, getResources().getString(R.string.flurry_api_key));

        setContentView(R.layout.activity_rules);

        txtRules = (TextView)findViewById(R.id.txtRules);

        // Html.fromHtml turns the tags into spans; without it the tags would appear literally.
        txtRules.setText(Html.fromHtml(getString(R.string.rules_string)));

        Utils u = new Utils(this);
        u.SetRegularTypeface(new TextView[] { txtRules });
    }
}
