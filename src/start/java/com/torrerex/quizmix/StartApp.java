/*
 * Runs the whole app under Robolectric as a JUnit test. It starts a QuizService with the stub data
 * and points the service base and the banner setting at it. It then finds the launcher activity
 * through the package's launch Intent, builds it through its full startup and prints the text of
 * every visible text view, depth first. An empty view prints its hint in parentheses instead.
 */
package com.torrerex.quizmix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quizservice.QuizService;

/**
 * Starts the app the way Android would, with Robolectric as the host: the stand-in quiz service on
 * a free loopback port, ServicesRestClient and the banner host pointed at it, then the manifest's
 * LAUNCHER activity, printing what its screen shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        QuizService service = new QuizService(0, "stubs/quiz-data.json");
        System.setProperty(ServicesRestClient.BASE_URL_SETTING, service.baseUrl());
        // The banner setting takes the base without its trailing slash; the regex removes only a
        // final '/'.
        System.setProperty(SelectedCathegory.BANNER_URL_SETTING, service.baseUrl().replaceAll("/$", ""));

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, post-create, resume and visible, so the screen is fully built
        // before it is printed.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Quiz service stand-in: " + service.baseUrl());
        System.out.println("Opened " + launcher.getSimpleName() + ":");
        print(activity.getWindow().getDecorView());
        service.stop();
    }

    private static void print(View view) {
        // An invisible or gone view hides its whole subtree, so it and all its children are
        // skipped.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            String text = t.getText().length() > 0 ? t.getText().toString() : "(" + t.getHint() + ")";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, which keeps the printed lines in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
