/*
 * Runs first. With a saved session it goes straight to IndexActivity and finishes; otherwise it
 * shows the email and password form. The login button checks the network and then posts the
 * credentials to the service. On a Success reply it stores the email, password, customer id and
 * the whole reply in Utils.preferences, opens the home and finishes. A refused login shows the
 * service's ErrorMessage and stores nothing. The sign-up link opens SignUpActivity.
 */
package com.torrerex.quizmix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The launcher: logs the customer in and keeps the session in Utils.preferences. A saved session
 * goes straight on to the home.
 */
public class MainActivity extends AppCompatActivity {

    EditText txtEmail, txtPass;
    Button btnLogin;
    TextView txtSignUp;
    Utils u;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, getResources().getString(R.string.flurry_api_key));

        // Created before the session check, which reads the static Utils.preferences.
        u = new Utils(MainActivity.this);
        // Any non-empty FULL_CUSTOMER_INFO counts as a session; in that case no layout is set and
        // the view fields stay null.
        if (!Utils.preferences.getString(Utils.FULL_CUSTOMER_INFO, "").equals("")) {
            startActivity(new Intent(MainActivity.this, IndexActivity.class));
            // finish keeps this screen off the back stack, and return skips the form setup below.
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtPass = (EditText) findViewById(R.id.txtPass);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        txtSignUp = (TextView) findViewById(R.id.txtSignUp);
        u.SetRegularTypeface(new TextView[]{txtEmail, txtPass, btnLogin, txtSignUp});
        u.ChangeBarColor(getSupportActionBar());

        txtSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SignUpActivity.class));
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (u.isNetworkAvailable()) {
                    // Only the email is trimmed; the password is sent exactly as typed.
                    Login(txtEmail.getText().toString().trim(), txtPass.getText().toString());
                } else {
                    u.ShowMessage(Utils.NO_CONNECTION);
                }
            }
        });
    }

    private void Login(final String email, final String pass) {
        RequestParams params = new RequestParams();
        params.add("email", email);
        params.add("password", pass);

        ServicesRestClient.post("Registro.svc/Login", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A missing Success counts as false, so the else branch shows ErrorMessage, or an
                // empty message if that is absent too.
                if (response.optBoolean("Success", false)) {
                    JSONObject customer = response.optJSONObject("Customer");
                    // The whole reply is saved because ProfileActivity later reads its Customer
                    // object back from FULL_CUSTOMER_INFO; commit writes synchronously, before the
                    // home opens.
                    Utils.preferences.edit()
                            .putString(Utils.USER_NAME, email)
                            .putString(Utils.PASS, pass)
                            .putInt(Utils.CUSTOMER_ID, customer.optInt("CustomerId"))
                            .putString(Utils.FULL_CUSTOMER_INFO, response.toString())
                            .commit();
                    startActivity(new Intent(MainActivity.this, IndexActivity.class));
                    // Finishing means the back button from the home does not return to the login
                    // form.
                    finish();
                } else {
                    u.ShowMessage(response.optString("ErrorMessage", ""));
                }
            }
        });
    }
}
