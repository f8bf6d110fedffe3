package com.torrerex.quizmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import quizservice.QuizService;

/** Runs the app against the stand-in quiz service, started once on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {

    static QuizService service;
    static int customers;

    @Before
    public void startService() throws Exception {
        if (service == null)
            service = new QuizService(0, "stubs/quiz-data.json");
        System.setProperty(ServicesRestClient.BASE_URL_SETTING, service.baseUrl());
        System.setProperty(SelectedCathegory.BANNER_URL_SETTING, service.baseUrl().replaceAll("/$", ""));
        // The device plays the sounds: tell Robolectric's media player they exist.
        for (int sound : new int[]{R.raw.ganaste, R.raw.perdiste, R.raw.sound_playing, R.raw.sound_succes, R.raw.sound_error})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.torrerex.quizmix/" + sound),
                    new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    /** Runs the main looper until the condition holds; clockStep moves the fake clock each turn. */
    static void waitFor(long clockStep, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockStep));
        }
    }

    /** The next screen that from started, as Android would open it. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The message of the latest alert that has one, once it shows. */
    static String alertMessage() throws Exception {
        waitFor(0, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().length() > 0);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Signs a new customer up with the stand-in; returns the e-mail (password "secreto"). */
    static String signUpWithService() throws Exception {
        String email = "player" + (++customers) + "@quizmix.test";
        JSONObject reg = new JSONObject().put("Name", "Ana").put("LastName", "L\u00f3pez").put("Email", email)
                .put("Password", "secreto").put("Birthday", "1990-01-01").put("Country", 2);
        HttpURLConnection post = (HttpURLConnection) new URL(service.baseUrl() + "Registro.svc/InsertRegistro").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("reg=" + URLEncoder.encode(reg.toString(), "UTF-8")).getBytes("UTF-8"));
        post.getInputStream().readAllBytes();
        return email;
    }

    /**
     * Logs a new customer in through the launcher, unless a session is saved; returns the launcher's
     * Intent for the home.
     */
    static Intent logIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (!main.isFinishing()) {
            main.txtEmail.setText(signUpWithService());
            main.txtPass.setText("secreto");
            main.btnLogin.performClick();
            waitFor(0, () -> main.isFinishing());
        }
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(IndexActivity.class.getName(), home.getComponent().getClassName());
        return home;
    }

    static JSONObject savedCustomer() throws Exception {
        return new JSONObject(Utils.preferences.getString(Utils.FULL_CUSTOMER_INFO, "")).getJSONObject("Customer");
    }
}
