/*
 * Collects a new user's email, password, names, birthday, country and an optional profile picture,
 * then registers them with the remote service. The proceed button checks connectivity and runs
 * ValidateData. It then builds a JSON object from the fields and posts it. On a successful reply
 * the activity sets RESULT_OK and, if a picture was picked, sends it in a second request using the
 * customer id from the reply. The picture comes in through selectImage and onActivityResult, which
 * leave it Base64-encoded in encodedImage, the state the registration callback reads. The birthday
 * field is filled only through a date picker dialog.
 */
package com.torrerex.quizmix;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.flurry.android.FlurryAgent;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class SignUpActivity extends AppCompatActivity{

    /**
     * Form inputs bound in onCreate; txtCountry is bound and styled but hidden, since the country
     * comes from the spinner.
     */
    EditText txtEmail,txtPass,txtName,txtLastname,txtBirthday, txtCountry;
    Button btnProceed;
    ImageButton ibProfile;
    Spinner countries;
    /**
     * Labels for the country spinner; the registration sends the selected index into this array,
     * not the label text.
     */
    String [] countriesArray;
    private LinearLayout linearTerms;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Today's date, used below as the date picker's starting selection.
        Calendar c = Calendar.getInstance();
        // Created before any date can be picked, because the picker listener formats with it.
        // Locale.US keeps the digits ASCII, so year 1990, month index 2, day 5 becomes 1990-03-05.
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        super.onCreate(savedInstanceState);
        // Window flags are set before setContentView so the layout is laid out fullscreen from the
        // start.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, getResources().getString(R.string.flurry_api_key));
        setContentView(R.layout.activity_sign_up);


        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtPass = (EditText) findViewById(R.id.txtPass);
        txtName = (EditText) findViewById(R.id.txtName);
        txtLastname = (EditText) findViewById(R.id.txtLastname);
        txtBirthday = (EditText) findViewById(R.id.txtBirthday);

        txtCountry = (EditText) findViewById(R.id.txtCountry);
        txtCountry.setVisibility(View.GONE);

        btnProceed = (Button) findViewById(R.id.btnProceedRegister);
        ibProfile = (ImageButton) findViewById(R.id.ibProfile);
        countries = (Spinner) findViewById(R.id.cboPais);
        countriesArray = getResources().getStringArray(R.array.Countries);
        linearTerms = (LinearLayout) findViewById(R.id.linearLayout3);

        // The collapsed spinner item gets the custom font; the popup rows keep the default look.
        ArrayAdapter<String> adapter =  new ArrayAdapter<String>(
                SignUpActivity.this,
                R.layout.spinner_item,
                countriesArray){
            public View getView(int position, View convertView, ViewGroup parent) {

                //Cast the spinner collapsed item (non-popup item) as a text view
                TextView tv = (TextView) super.getView(position, convertView, parent);
                // The font asset is loaded again on every getView call for the collapsed item.
                Typeface TypeFace = Typeface.createFromAsset(getAssets(), "fonts/PlutoRegular.otf");
                tv.setTypeface(TypeFace);
                return tv;
            }

            // Only delegates, so drop-down rows use spinner_item with no typeface change.
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                return v;
            }

        };
        countries.setAdapter(adapter);




        // Built once and reused; each confirmed date overwrites the birthday text.
        fromDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // DatePicker months are zero-based like Calendar's, so the month passes straight
                // through.
                newDate.set(year, monthOfYear, dayOfMonth);
                txtBirthday.setText(dateFormatter.format(newDate.getTime()));
            }

        },c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));


        // The birthday field is set only by the picker. Every touch event, not just a tap, calls
        // show.
        txtBirthday.setOnTouchListener(new
                                                View.OnTouchListener() {

                                                    @Override
                                                    public boolean onTouch(View v, MotionEvent event) {
                                                        fromDatePickerDialog.show();
                                                        // Consuming the touch stops the EditText from taking
                                                        // the touch itself, so typing into it this way is
                                                        // not possible.
                                                        return true;
                                                    }
                                                }
        );

        linearTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionTerms();
            }
        });
        // Applies the shared font to the form views and colours the action bar.
        Utils u = new Utils(SignUpActivity.this);
        u.SetRegularTypeface(new TextView[]{txtEmail,txtPass,txtName,txtLastname,txtBirthday, txtCountry,
                btnProceed});

        ActionBar bar = getSupportActionBar();
        u.ChangeBarColor(bar);

        ibProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        btnProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked first; with no network the form is not validated and
                // nothing is sent.
                Utils u = new Utils(SignUpActivity.this);
                if(u.isNetworkAvailable()) {
                    if (ValidateData()) {
                        // Final so the response callback can read it later to log the request.
                        final JSONObject reg = new JSONObject();
                        try {
                            // Unchanged text is sent as typed; ValidateData only rejects blank
                            // fields.
                            reg.put("Name", txtName.getText());
                            reg.put("LastName", txtLastname.getText());
                            // SecondLastname, Nickname and Picture are always sent empty and
                            // Gender always as 1; the picture goes in a separate request after
                            // registration.
                            reg.put("SecondLastname", "");
                            reg.put("Nickname", "");
                            reg.put("Email", txtEmail.getText());
                            reg.put("Password", txtPass.getText());
                            reg.put("Birthday", txtBirthday.getText());
                            reg.put("Gender", 1);
                            reg.put("Picture", "");
                            // Index of the chosen row in countriesArray, for example 0 for the
                            // first entry.
                            reg.put("Country", countries.getSelectedItemPosition());
                        } catch (Exception ex) {

                        }

                        RequestParams params = new RequestParams();
                        // The whole registration object travels as one form parameter named reg,
                        // serialized as a JSON string.
                        params.add("reg", reg.toString());


                        // Asynchronous; the handler runs when the service replies, and only a
                        // parsed JSON object reply is handled here.
                        ServicesRestClient.post("Registro.svc/InsertRegistro", params, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                // Log the request without the password
                                try {
                                    // Copies through a string round trip, so removing Password
                                    // affects only the logged copy and not reg.
                                    JSONObject logged = new JSONObject(reg.toString());
                                    logged.remove("Password");
                                    Log.v("REGISTER PARAMS", logged.toString());
                                } catch (Exception ex) {}
                                // A missing or non-boolean Success counts as failure and takes the
                                // error branch.
                                if (response.optBoolean("Success", false)) {

                                    Intent returnIntent = new Intent();

                                    // An empty encodedImage means no picture was chosen. The
                                    // upload is not awaited, and a missing CustomerId sends 0.
                                    if (!encodedImage.equals("")){
                                        UploadImage(response.optInt("CustomerId", 0));
                                    }
                                    // The result is set before the dialog, so when Accept calls
                                    // finish the caller receives RESULT_OK.
                                    setResult(RESULT_OK, returnIntent);
                                    AlertDialog alertDialog = new AlertDialog.Builder(SignUpActivity.this).create();
                                    alertDialog.setTitle("RECUERDA Y GANA");
                                    alertDialog.setMessage("Registro exitoso");
                                    alertDialog.setButton("Aceptar", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();

                                        }
                                    });
                                    alertDialog.show();


                                } else {
                                    AlertDialog alertDialog = new AlertDialog.Builder(SignUpActivity.this).create();
                                    alertDialog.setTitle("RECUERDA Y GANA");
                                    // Shows the service's ErrorMessage, or an empty message if it
                                    // has none. Accept only closes the dialog, leaving the form
                                    // filled in for another try.
                                    alertDialog.setMessage(response.optString("ErrorMessage", ""));
                                    alertDialog.setButton("Aceptar", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    alertDialog.show();
                                    Log.v("RegisterError", response.toString());
                                }
                            }
                        });
                    }
                }
            else{
                    AlertDialog alertDialog = new AlertDialog.Builder(SignUpActivity.this).create();
                    alertDialog.setTitle("RECUERDA Y GANA");
                    // Not cancelable, so the only way out is Accept, which restarts this screen.
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage(Utils.NO_CONNECTION);
                    alertDialog.setButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Reusing the launching intent and finishing first gives a fresh form
                            // with the same extras, which retries from the start.
                            Intent intent = getIntent();
                            finish();
                            startActivity(intent);
                        }
                    });
                    alertDialog.show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu resource, so the options menu has no items.
        return true;
    }


    /**
     * Sends the chosen picture for the account just created. The JSON body always names the file
     * img.jpg and carries the id and Base64 data. The reply and any failure are only logged, and
     * any exception while building the request is swallowed, so a failed upload never blocks the
     * finished registration.
     */
    private void UploadImage(int CustomerId){
        try {


            JSONObject log = new JSONObject();
            log.put("filename", "img.jpg");
            log.put("CustomerId", CustomerId);
            log.put("data", encodedImage);



            Log.v("UPLOAD PHOTO", log.toString());

            // Posted as a raw JSON body rather than as form parameters like the registration.
            StringEntity entity = new StringEntity(log.toString());
            ServicesRestClient.postJson(SignUpActivity.this, "Registro.svc/UploadPhoto64", entity, new
                    JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            Log.v("UPLOAD PHOTO SERVICE",response.toString());

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString,
                                              Throwable throwable) {
                            Log.v("UPLOAD PHOTO FAILURE",responseString.toString());
                        }

                    });
        }catch(Exception ex){}
    }
    /**
     * Offers camera, gallery or cancel. The first two start activities whose results arrive in
     * onActivityResult under REQUEST_CAMERA or SELECT_FILE.
     */
    private void selectImage() {
        final CharSequence[] items = { "Tomar Fotograf\u00eda", "Elegir de la Galer\u00eda",
                "Cancelar" };

        AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this);
        builder.setTitle("Elegir Imagen");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The choice is matched by label text, so these strings must stay identical to the
                // items array.
                if (items[item].equals("Tomar Fotograf\u00eda")) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, REQUEST_CAMERA);
                } else if (items[item].equals("Elegir de la Galer\u00eda")) {
                    Intent intent = new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // The type filter plus a chooser lets any app that can pick images answer the
                    // SELECT_FILE request.
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
                } else if (items[item].equals("Cancelar")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }


    /**
     * Checks every field instead of stopping at the first blank one, so all errors show at once.
     * Trimming makes whitespace-only input count as empty. Only emptiness is tested, not format.
     */
    private boolean ValidateData(){
        boolean r=true;

        if(txtEmail.getText().toString().trim().equalsIgnoreCase("")){
            txtEmail.setError("Email Requerido");
            YoYo.with(Techniques.Bounce).duration(700).playOn(txtEmail);

            r=false;
        }
        if(txtPass.getText().toString().trim().equalsIgnoreCase("")){
            txtPass.setError("Password Requerido");
            YoYo.with(Techniques.Bounce).duration(700).playOn(txtPass);

            r=false;
        }
        if(txtName.getText().toString().trim().equalsIgnoreCase("")){
            txtName.setError("Nombre Requerido");
            YoYo.with(Techniques.Bounce).duration(700).playOn(txtName);

            r=false;
        }
        if(txtLastname.getText().toString().trim().equalsIgnoreCase("")){
            txtLastname.setError("Apellido Requerido");
            YoYo.with(Techniques.Bounce).duration(700).playOn(txtLastname);

            r=false;
        }
        if(txtBirthday.getText().toString().trim().equalsIgnoreCase("")){
            txtBirthday.setError("Fecha De Nacimiento Requerida");
            YoYo.with(Techniques.Bounce).duration(700).playOn(txtBirthday);

            r=false;
        }

       return r;
    }
    /**
     * Request codes that tell onActivityResult which picker answered.
     */
    final int REQUEST_CAMERA = 99;
    final int SELECT_FILE = 98;
    /**
     * Base64 JPEG of the last picture picked. The empty string means none, which the registration
     * callback tests before uploading.
     */
    String encodedImage = "";
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A fresh stream each call, so the JPEG bytes encoded below hold only this picture.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // On cancel or failure nothing changes and any earlier picture stays in encodedImage.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                // Without an output file in the capture intent the camera returns a small bitmap
                // in the data extra, so this is a thumbnail.
                Bitmap thumbnail = (Bitmap) data.getExtras().get("data");

                thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
                File destination = new File(Environment.getExternalStorageDirectory(),
                        System.currentTimeMillis() + ".jpg");

                    byte[] ba = bytes.toByteArray();
                    // Encoded before the file write, so a failed write still leaves the picture
                    // ready to upload.
                    encodedImage = Base64.encodeToString(ba, Base64.DEFAULT);

                FileOutputStream fo;
                try {
                    // Keeps a copy on external storage named by the current time in milliseconds;
                    // write errors are only printed.
                    destination.createNewFile();
                    fo = new FileOutputStream(destination);
                    fo.write(bytes.toByteArray());
                    fo.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ibProfile.setImageBitmap(thumbnail);
            } else if (requestCode == SELECT_FILE) {
                Uri selectedImageUri = data.getData();
                String[] projection = {MediaStore.MediaColumns.DATA};


                // Asks the media provider for the file path of the picked item; decodeSelected
                // handles the case where that path is null.
                Cursor cursor = managedQuery(selectedImageUri, projection, null, null,
                        null);


                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);


                cursor.moveToFirst();


                String selectedImagePath = cursor.getString(column_index);


                Bitmap bm;
                BitmapFactory.Options options = new BitmapFactory.Options();


                // The first pass reads only the image size into outWidth and outHeight, without
                // decoding pixels.
                options.inJustDecodeBounds = true;
                decodeSelected(selectedImageUri, selectedImagePath, options);


                final int REQUIRED_SIZE = 200;


                // Doubles the sample size while halving once more still leaves both sides at least
                // 200. For a 1600x1200 image: scale 1 gives 800 and 600, so it becomes 2; 400 and
                // 300, so it becomes 4; 200 and 150 fails, so scale stays 4 and the result is
                // about 400x300.
                int scale = 1;
                while (options.outWidth / scale / 2 >= REQUIRED_SIZE
                        && options.outHeight / scale / 2 >= REQUIRED_SIZE)
                    scale *= 2;


                // A power of two, which the decoder uses to skip pixels while decoding.
                options.inSampleSize = scale;
                options.inJustDecodeBounds = false;
                bm = decodeSelected(selectedImageUri, selectedImagePath, options);


                // Same JPEG quality as the camera path, so both sources are encoded the same way.
                bm.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
                encodedImage = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);

                ibProfile.setImageBitmap(bm);
            }
        }

        // Runs on every result, including cancellations, and logs the current encodedImage.
        Log.v("IMAGE BASE64",encodedImage);
    }

    /** Decodes the picked image from its file, or from its content address when it has no file path. */
    private Bitmap decodeSelected(Uri uri, String path, BitmapFactory.Options options) {
        // A path from the media query is decoded from the file directly. With no path, the stream
        // opened here is closed by try-with-resources. An open or read failure returns null, which
        // in the bounds-only pass leaves the size fields at their defaults.
        if (path != null)
            return BitmapFactory.decodeFile(path, options);
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Opens the terms screen; called when the terms row in the form is tapped.
     */
    public void actionTerms(){
        startActivity(new Intent(SignUpActivity.this,TermsActivity.class));
    }


    /**
     * Created in onCreate and shown by touching the birthday field.
     */
    private DatePickerDialog fromDatePickerDialog;
    /**
     * Shared with the date picker listener; must be set before any date is chosen, which onCreate
     * does first.
     */
    SimpleDateFormat dateFormatter;
}
