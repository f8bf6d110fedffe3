/*
 * Shows the chosen category, passed as a serialized Cathegory in the "ITEM" extra, and starts a
 * quiz in one of two modes. The time button opens QuizActivity at once with MULTIPLAYER false. The
 * player button fetches the banner list, picks one at random and shows it in
 * MyDialogFragmentBanner for that banner's Seconds; after that, QuizActivity opens with
 * MULTIPLAYER true. The static fields cat, bannerUrl, secs, activity and fragBanner carry state
 * from this activity into the static dialog fragment, whose timer reads them. Every path that
 * starts a quiz sets QuizActivity.RemainingTime to 10 and cancels any running countdown first.
 */
package com.torrerex.quizmix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.util.Random;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class SelectedCathegory extends AppCompatActivity {

    /**
     * Static so the dialog fragment's timer can put the same category into the quiz Intent.
     */
    static Cathegory cat;
	private static final String BANNER_BASE_URL = "http://banners.example:5000";
	public static final String BANNER_URL_SETTING = "quizmix.banner.url";
	/**
	 * Full image address built in GetBanner's success callback and loaded by the fragment.
	 */
	public static String bannerUrl;
	/**
	 * Display time of the chosen banner, in seconds; it stays 0 until a banner has been fetched.
	 */
	static int secs = 0;
	/**
	 * The fragment starts the quiz from this activity and finishes it.
	 */
	static Activity activity;
	static MyDialogFragmentBanner fragBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, getResources().getString(R.string.flurry_api_key));


        System.gc();
        
        setContentView(R.layout.activity_selected_cathegory);

        // Each visit to this screen restarts round counting.
        QuizActivity.RoundNo = 1;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        ImageView imgIcon = (ImageView)findViewById(R.id.imgCathegoryIcon);
        // The icon gets 40% of the screen width; for example, 1080 px gives 432 px.
        double w = width * 0.40;
        imgIcon.getLayoutParams().width = (int)w;
        imgIcon.requestLayout();

        Intent i = getIntent();

        // The "ITEM" extra must be present; otherwise cat is null and the next line throws.
        cat = (Cathegory) i.getSerializableExtra("ITEM");

        Picasso.with(this).load(cat.ImageUrl).into(imgIcon);

        TextView title = (TextView)findViewById(R.id.txtTitle);
        title.setText(cat.Title);
        TextView desc = (TextView)findViewById(R.id.txtDescription);
        desc.setText(cat.Description);
        TextView vstime = (TextView)findViewById(R.id.txtVsTime);
        TextView vsplayer = (TextView)findViewById(R.id.txtVsPlayer);
        ImageButton btnVsTime = (ImageButton)findViewById(R.id.btnVsTime);
        ImageButton btnVsPlayer = (ImageButton)findViewById(R.id.btnVsPlayer);

	    Utils u = new Utils(this);
	    u.SetRegularTypeface(new TextView[]{ title, desc, vstime, vsplayer });



        btnVsTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(SelectedCathegory.this, QuizActivity.class);
                i.putExtra("ITEM", cat);
	            i.putExtra("MULTIPLAYER", false);

                QuizActivity.RemainingTime = 10;
                QuizActivity.RoundNo = 1;

                // A countdown left from an earlier quiz is stopped so its callbacks cannot act
                // during the new one.
                if(QuizActivity.contDown != null)
                    QuizActivity.contDown.cancel();

                startActivity(i);
                finish();
            }
        });

		btnVsPlayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The request is asynchronous; the banner and the quiz start later, from the
				// response callback. The button waits for that answer, so a second tap can't
				// start a second banner and quiz.
				v.setEnabled(false);
				GetBanner();

				// This runs right after the request is queued, before any banner appears.
				Log.v("BANNER FINISH: ", ":D");
			}
		});
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		if (id == R.id.action_sound) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

    @Override
    protected void onStop() {
        super.onStop();
    }

	/**
	 * Requests GetBanners; on a reply with Success true, it picks an index in the range 0 to
	 * length minus 1 (for 3 banners: 0, 1 or 2) and shows that banner. An empty Banners array
	 * makes nextInt(0) throw IllegalArgumentException, which is caught and printed, so no banner
	 * or quiz starts.
	 */
	private void GetBanner()
	{
		try
		{
			ServicesRestClient.get("Quizz.svc/GetBanners", null,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
											  JSONObject response) {

							// When Success is false or missing, nothing happens apart from
							// onFinish enabling the button again.
							if(response.optBoolean("Success", false))
							{
								try
								{
									JSONArray banners = response.getJSONArray("Banners");
									int bannerId = new Random().nextInt(banners.length());

									// ImageUrl is a path appended to the banner host: the system property
									// quizmix.banner.url, or BANNER_BASE_URL when it is not set.
									bannerUrl = System.getProperty(BANNER_URL_SETTING, BANNER_BASE_URL) + banners.getJSONObject(bannerId).getString("ImageUrl");
									secs = banners.getJSONObject(bannerId).getInt("Seconds");
									ShowDialogBanner();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}

							}
						}

						@Override
						public void onStart()
						{
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
						{
							new Utils(SelectedCathegory.this).ShowMessage(Utils.NO_CONNECTION);
						}

						@Override
						public void onFinish()
						{
							// onFinish follows both success and failure, so the player button is
							// always usable again after the request ends.
							findViewById(R.id.btnVsPlayer).setEnabled(true);
						}
					});



		}
		catch(Exception e)
		{
			Log.v("BANNER EXCEPTION", e.toString());
		}
		// Set as soon as the request is queued; the fragment reads it only when its timer ends.
		activity = this;
	}


	/**
	 * Checks the network again before showing the banner. When offline, it shows an alert whose
	 * button reloads this screen with the same Intent, so cat is read again. Any exception is
	 * swallowed.
	 */
	private void ShowDialogBanner()
	{
		System.gc();
		try
		{
			if(new Utils(this).isNetworkAvailable())
			{
				FragmentTransaction ft = this.getFragmentManager().beginTransaction();
				fragBanner = new MyDialogFragmentBanner();

				// Not cancelable, so Back cannot close the banner; only the timer ends it.
				fragBanner.setCancelable(false);
				fragBanner.show(ft, "txn_tag");
			}
			else
			{
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();

				alertDialog.setTitle("RECUERDA Y GANA");
				alertDialog.setCancelable(false);
				alertDialog.setMessage(Utils.NO_CONNECTION);
				alertDialog.setButton("Aceptar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Finishing and restarting with the original Intent reloads the category
						// from its "ITEM" extra.
						Intent intent = getIntent();
						finish();
						startActivity(intent);
					}
				});
				alertDialog.show();
			}
		}
		catch (Exception ex)
		{
			// ignored
		}
	}

	/**
	 * Public, static and with an empty constructor so the framework can recreate it; all its data
	 * comes from the outer class's static fields.
	 */
	public static class MyDialogFragmentBanner extends DialogFragment {

		public MyDialogFragmentBanner() {
		}

		ImageView bannerImage;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setStyle(DialogFragment.STYLE_NORMAL, R.style.QUIZ_DIALOG);

		}

		@Override
		public void onStart() {
			super.onStart();

			// safety check
			Dialog dialog = getDialog();
			if (dialog != null) {
				// MATCH_PARENT in both directions makes the banner dialog fill the screen.
				int width = ViewGroup.LayoutParams.MATCH_PARENT;
				int height = ViewGroup.LayoutParams.MATCH_PARENT;
				dialog.getWindow().
						setLayout(width, height);

			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {

			View root = inflater.inflate(R.layout.fullscreen_dialog_banner, container, false);
			bannerImage = (ImageView)root.findViewById(R.id.imgBannerImage);

			Utils u = new Utils(getActivity());
			u.SetRegularTypeface(new TextView[] { (TextView)root.findViewById(R.id.txtBannerLabel) });

			// Both callbacks start the same timer, so the quiz opens after secs seconds whether or
			// not the image loads.
			Picasso.with(getActivity()).load(bannerUrl).into(bannerImage, new com.squareup.picasso.Callback() {
				@Override
				public void onSuccess() {

					// With Seconds set to 5, the timer ends after 5000 ms and logs roughly once a
					// second; with secs at 0 it ends almost at once.
					new CountDownTimer(secs * 1000, 1000) {

						public void onTick(long millisUntilFinished) {
							Log.v("BANNER TO DISMISS: ", String.valueOf(millisUntilFinished / 1000));
						}

						public void onFinish() {

							// The screen may be in the background by now, with its state saved.
							fragBanner.dismissAllowingStateLoss();

							Intent i = new Intent(activity, QuizActivity.class);
							i.putExtra("ITEM", cat);
							i.putExtra("MULTIPLAYER", true);

							QuizActivity.RemainingTime = 10;
							QuizActivity.RoundNo = 1;

							if(QuizActivity.contDown != null)
								QuizActivity.contDown.cancel();

							// Finishing after startActivity removes the category screen, so Back
							// from the quiz skips it.
							activity.startActivity(i);
							activity.finish();
						}

					}.start();
				}

				@Override
				public void onError() {

					// Unlike onSuccess, this path leaves RoundNo unchanged and dismisses the
					// dialog only after finishing the activity.
					new CountDownTimer(secs * 1000, 1000) {

						public void onTick(long millisUntilFinished) {
							Log.v("BANNER TO DISMISS: ", String.valueOf(millisUntilFinished / 1000));
						}

						public void onFinish() {
							Intent i = new Intent(activity, QuizActivity.class);
							i.putExtra("ITEM", cat);
							i.putExtra("MULTIPLAYER", true);

							QuizActivity.RemainingTime = 10;

							if(QuizActivity.contDown != null)
								QuizActivity.contDown.cancel();

							activity.startActivity(i);
							activity.finish();
							fragBanner.dismissAllowingStateLoss();
						}

					}.start();
				}
			});

			return root;
		}
	}
}
