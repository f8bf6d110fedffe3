/*
 * Fills the profile screen from the login reply saved under FULL_CUSTOMER_INFO: the Customer
 * object's name and last name, its country, and its picture, which Picasso loads and crops to a
 * circle. Any failure while reading, such as no saved session or a missing field, is only logged,
 * and the views not yet filled stay as they are.
 */
package com.torrerex.quizmix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.json.JSONObject;

/**
 * Shows the logged-in customer saved in FULL_CUSTOMER_INFO: picture, name and country.
 */
public class ProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, getResources().getString(R.string.flurry_api_key));
        setContentView(R.layout.activity_profile);

        ImageView imgPict = (ImageView) findViewById(R.id.imgProfilePict);
        TextView name = (TextView) findViewById(R.id.txtProfileName);
        TextView country = (TextView) findViewById(R.id.txtProfileCountry);

        Utils u = new Utils(ProfileActivity.this);
        u.SetRegularTypeface(new TextView[]{name, country});
        u.ChangeBarColor(getSupportActionBar());
        try {
            // With no saved session the parse fails and the catch leaves every field empty.
            JSONObject customer = new JSONObject(Utils.preferences.getString(Utils.FULL_CUSTOMER_INFO, ""))
                    .getJSONObject("Customer");
            name.setText(customer.optString("Name", "") + " " + customer.optString("LastName", ""));
            country.setText(customer.optString("CountryName", ""));
            // Unlike the optString calls above, getString throws when Picture is absent; name and
            // country are already set by then.
            Picasso.with(this).load(customer.getString("Picture")).transform(new CropCircleTransformation()).into(imgPict);
        } catch (Exception ex) {
            Log.v("PROFILE FAILURE", ex.toString());
        }
    }
}
