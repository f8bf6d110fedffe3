/*
 * Tests the account screens against the stub service kept by ServiceTestBase. It covers a login
 * that saves the session, a refused login, sign-up through a date picker and a country choice,
 * photos from the gallery or the camera and their upload, the terms screen, errors for empty
 * fields, a duplicate email and the no-connection alerts. Each test drives real activities through
 * Robolectric and checks the screen through the base class's helpers. It checks what reached the
 * service through the service's customers and photos collections.
 */
package com.torrerex.quizmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends ServiceTestBase {

    /**
     * Searches the service's stored customers for the email and returns null when none matches,
     * which lets the photo test poll on it.
     */
    private static JSONObject storedCustomer(String email) throws Exception {
        for (JSONObject c : service.customers.values())
            if (c.getString("Email").equals(email))
                return c;
        return null;
    }

    /**
     * Reaches sign-up the way a user does, through the login screen's link, and returns the
     * activity that link started.
     */
    private static SignUpActivity openSignUp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.txtSignUp.performClick();
        return next(main, SignUpActivity.class);
    }

    /**
     * Fills every required field with a valid value; the birthday uses the yyyy-MM-dd form the
     * service stores.
     */
    private static void fillForm(SignUpActivity form, String email) {
        form.txtEmail.setText(email);
        form.txtPass.setText("clave123");
        form.txtName.setText("Luis");
        form.txtLastname.setText("Rojas");
        form.txtBirthday.setText("1992-03-04");
    }

    @Test
    public void logInSavesTheSessionAndOpensTheHome() throws Exception {
        logIn();

        // After logIn, the session keys must match the customer saved from the reply.
        JSONObject customer = savedCustomer();
        assertEquals(customer.getString("Email"), Utils.preferences.getString(Utils.USER_NAME, ""));
        // The password is stored unchanged, exactly as logIn typed it.
        assertEquals("secreto", Utils.preferences.getString(Utils.PASS, ""));
        assertEquals(customer.getInt("CustomerId"), Utils.preferences.getInt(Utils.CUSTOMER_ID, 0));
        assertEquals("Chile", customer.getString("CountryName"));

        // A saved session goes straight on to the home.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second launch finishes during onCreate because a session already exists.
        assertTrue(again.isFinishing());
        next(again, IndexActivity.class);
    }

    @Test
    public void refusedLogInShowsTheServiceMessage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A registered email paired with a wrong password.
        main.txtEmail.setText(signUpWithService());
        main.txtPass.setText("otra");
        main.btnLogin.performClick();

        assertEquals("Email o password incorrectos", alertMessage());
        // A refusal saves nothing and opens no screen.
        assertEquals("", Utils.preferences.getString(Utils.FULL_CUSTOMER_INFO, ""));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void signUpRegistersTheCustomer() throws Exception {
        SignUpActivity form = openSignUp();
        fillForm(form, "luis@quizmix.test");
        // The birthday is cleared so that the value checked later can only come from the picker.
        form.txtBirthday.setText("");
        form.txtBirthday.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so month 4 is May and the field must read 1995-05-20.
        picker.updateDate(1995, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets any work the click posted run on the main looper before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1995-05-20", form.txtBirthday.getText().toString());
        // Index 3 of the country spinner is the one the service stores as Colombia.
        form.countries.setSelection(3);

        form.btnProceed.performClick();

        assertEquals("Registro exitoso", alertMessage());
        // A successful registration sets RESULT_OK; the refused case below expects
        // RESULT_CANCELED.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        JSONObject stored = storedCustomer("luis@quizmix.test");
        assertEquals("Colombia", stored.getString("CountryName"));
        assertEquals("1995-05-20", stored.getString("Birthday"));
        // No photo was chosen, so no upload reaches the service.
        assertFalse(service.photos.containsKey(stored.getInt("CustomerId")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes images as a device does
    public void profilePhotoFromTheCameraIsUploadedAfterSignUp() throws Exception {
        SignUpActivity form = openSignUp();
        // A gallery image whose content address has no file path is read from that address.
        form.ibProfile.performClick();
        // Item 1 of the photo dialog opens the gallery; item 0, used below, opens the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://photos.gallery/7");
        // The fake cursor returns null for the path column, so the screen has to read the image
        // from the content address instead.
        shadowOf(form.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override public int getColumnIndexOrThrow(String column) { return 0; }
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return null; }
        });
        byte[] png = Files.readAllBytes(Paths.get("stubs/images/player.png"));
        // Each open of the address gets a fresh stream over the PNG bytes.
        shadowOf(form.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png));
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        // A width above zero shows the picked bytes were decoded into the button's image.
        assertTrue(((BitmapDrawable) form.ibProfile.getDrawable()).getBitmap().getWidth() > 0);

        form.ibProfile.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // The camera's 'data' extra carries the bitmap; assertSame checks that the button shows
        // that very object.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertSame(photo, ((BitmapDrawable) form.ibProfile.getDrawable()).getBitmap());

        fillForm(form, "foto@quizmix.test");
        form.btnProceed.performClick();

        // The photo upload follows the sign-up asynchronously, so the test polls until both the
        // customer and its photo are stored.
        waitFor(0, () -> storedCustomer("foto@quizmix.test") != null
                && service.photos.containsKey(storedCustomer("foto@quizmix.test").getInt("CustomerId")));
        assertTrue(service.photos.get(storedCustomer("foto@quizmix.test").getInt("CustomerId")).length > 0);
    }

    @Test
    public void termsRowShowsTheTerms() {
        SignUpActivity form = openSignUp();
        // linearLayout3 is the terms row of the sign-up form.
        form.findViewById(R.id.linearLayout3).performClick();

        TermsActivity terms = next(form, TermsActivity.class);
        String text = terms.txtRules.getText().toString();
        assertTrue(text.startsWith("T\u00e9rminos y condiciones"));
        // No raw tag in the text shows that the HTML was rendered, not printed.
        assertFalse(text.contains("<h2>"));
    }

    @Test
    public void emptySignUpFieldsGetTheirErrors() {
        SignUpActivity form = openSignUp();
        // With every field empty, each one gets its error and no alert appears.
        form.btnProceed.performClick();

        assertEquals("Email Requerido", form.txtEmail.getError().toString());
        assertEquals("Password Requerido", form.txtPass.getError().toString());
        assertEquals("Nombre Requerido", form.txtName.getError().toString());
        assertEquals("Apellido Requerido", form.txtLastname.getError().toString());
        assertEquals("Fecha De Nacimiento Requerida", form.txtBirthday.getError().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusedSignUpShowsTheServiceMessage() throws Exception {
        // Registers an email first, so a second sign-up with it is refused.
        String email = signUpWithService();
        SignUpActivity form = openSignUp();
        fillForm(form, email);
        form.btnProceed.performClick();

        assertEquals("El correo " + email + " ya est\u00e1 registrado", alertMessage());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
    }

    @Test
    public void offlineShowsTheNoConnectionAlert() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app sees itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        int stored = service.customers.size();
        String noConnection = "No hay conexi\u00f3n con el servidor. Por favor revisa tu conexi\u00f3n a internet.";

        // The banner request of a vs-player game fails: the alert shows and the button works again.
        int closed;
        // Opening and then closing a socket on port 0 gives a port with nothing listening, so
        // connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // Replaces only the port of the base; for example ...:51234/ becomes ...:40000/ when
        // closed is 40000.
        System.setProperty(ServicesRestClient.BASE_URL_SETTING, service.baseUrl().replaceAll(":\\d+/$", ":" + closed + "/"));
        SelectedCathegory category = Robolectric.buildActivity(SelectedCathegory.class, new Intent().putExtra("ITEM",
                new Cathegory(1, "Historia", "", service.baseUrl() + "Images/historia.png"))).setup().get();
        category.findViewById(R.id.btnVsPlayer).performClick();
        assertEquals(noConnection, alertMessage());
        // After the failure the button is enabled again, so the player can try once more.
        assertTrue(category.findViewById(R.id.btnVsPlayer).isEnabled());
        // The real base is restored, so the sign-up and login below could reach the service; their
        // alerts show that the network check stops them first.
        System.setProperty(ServicesRestClient.BASE_URL_SETTING, service.baseUrl());

        SignUpActivity form = openSignUp();
        fillForm(form, "offline@quizmix.test");
        form.btnProceed.performClick();
        assertEquals(noConnection, alertMessage());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.btnLogin.performClick();
        assertEquals(noConnection, alertMessage());
        // No customer was added while offline.
        assertEquals(stored, service.customers.size());
    }
}
