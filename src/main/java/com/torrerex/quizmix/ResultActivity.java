/*
 * Shows the end-of-match screen for the outcome that QuizActivity left in its static MatchResult,
 * and reports that outcome to the server. onCreate makes the window full screen and starts
 * analytics before the layout is set. setupView then fills in the player's name, country, picture
 * and score from the customer JSON in Utils.preferences, and picks the image, message and sound
 * for a loss or a win. PostResults sends the category, contact, score, result and log details to
 * the InsertQuizLog service without waiting for the reply. The MediaPlayer created for the outcome
 * sound is stopped when the restart button leads back to IndexActivity, and it is released in
 * onDestroy.
 */
package com.torrerex.quizmix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class ResultActivity extends Activity {

	/**
	 * These values are compared with MatchResult in setupView and sent as QuizzResult; the switch
	 * has cases only for LOSER and WINNER, so DRAW keeps the layout's default image and message.
	 */
	public static final int LOSER = 0;
	public static final int WINNER = 1;
	public static final int DRAW = 2;

	/**
	 * Stays null until soundShowWinner or soundShowLost runs, which is why both the click handler
	 * and onDestroy test it.
	 */
	private MediaPlayer mPlayer;
	private Menu menu;
	private boolean isWithSoundPlaying;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android accepts window features only before content is added, so this must come before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		FlurryAgent.setLogEnabled(false);
		FlurryAgent.init(this, getResources().getString(R.string.flurry_api_key));

		setContentView(R.layout.activity_result);

		// The result is read once, so the view and the posted log use the same value.
		int res = QuizActivity.MatchResult;

		setupView(res);
        PostResults(res);
	}
	
	/**
	 * If the stored customer info is missing or has no Customer or ContactId, the JSON calls
	 * throw, the exception is logged and no request is sent.
	 */
	private void PostResults(int result) {
		try {
            // the Utils constructor loads Utils.preferences
            new Utils(this);
	        String obj = Utils.preferences.getString(Utils.FULL_CUSTOMER_INFO, "");
	        JSONObject customerInfo = new JSONObject(obj);
	        customerInfo = customerInfo.getJSONObject("Customer");
    		
        	JSONObject quizzObject = new JSONObject();
    		quizzObject.put("CategoryId", QuizActivity.cat.CategoryId);
    		quizzObject.put("ContactId", customerInfo.getInt("ContactId"));
    		quizzObject.put("GameScore", QuizActivity.CurrentScore);
    		quizzObject.put("QuizzResult", result);
    		quizzObject.put("QuizzLogDetails", QuizActivity.QuizzLogDetails);
    		
    		StringEntity entity = new StringEntity(quizzObject.toString());
    		
        	// Both handlers are empty, so the screen behaves the same whether the log insert
        	// succeeds or fails.
        	ServicesRestClient.postJson(this,"Quizz.svc/InsertQuizLog", entity, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                }
            });
        	
			
		} catch (Exception e) {
			Log.v("RESULT FAILURE", e.getMessage());
		}
		
		
	}

	private void setupView(int res) {

		ImageView imgUserPict = (ImageView)findViewById(R.id.imgUserPict);
		ImageView imageStatus = (ImageView)findViewById(R.id.imageStatus);
		TextView name = (TextView)findViewById(R.id.txtResultName);
		TextView country = (TextView)findViewById(R.id.txtResultCountry);
		TextView message = (TextView)findViewById(R.id.txtMessage);
		TextView points = (TextView)findViewById(R.id.txtPoints);
		Button proceed = (Button)findViewById(R.id.btnRestart);

		proceed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ResultActivity.this, IndexActivity.class);
                startActivity(i);

                // no sound is created for a draw
                if(mPlayer != null && mPlayer.isPlaying())
			    {
				mPlayer.pause();
				mPlayer.stop();

				mPlayer.release();
			    }

				// Finishing after startActivity removes the result screen, so Back from the index
				// does not return here.
				finish();
			}
		});



		Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
	    display.getSize(size);
		try{
			// For example, a 1920 px tall screen gives a status image 768 px high.
			double h = size.y * 0.4; // 40%

            imageStatus.getLayoutParams().height = (int)h;
            
            // For example, a score of 35 is shown as "35pts.".
            points.setText(String.valueOf(QuizActivity.CurrentScore) + "pts.");
            
            Utils u = new Utils(this);
            u.SetRegularTypeface(new TextView[]{name, country, message, points, proceed});

			String obj = Utils.preferences.getString(Utils.FULL_CUSTOMER_INFO, "");
			JSONObject jObj = new JSONObject(obj);
			jObj = jObj.getJSONObject("Customer");
			name.setText(jObj.optString("Name", "") + " " + jObj.optString("LastName", ""));
			// The country falls back to "México" when CountryName is absent.
			country.setText(jObj.optString("CountryName", "México"));
			// getString throws when Picture is absent; the name and country are set by then.
			Picasso.with(this).load(jObj.getString("Picture")).transform(new CropCircleTransformation()).into(imgUserPict);

		}
		catch(Exception x)
		{
			Log.v("RESULT FAILURE", x.getMessage());
		}

		switch (res) {

			case LOSER:
				imageStatus.setImageDrawable(getResources().getDrawable(R.drawable.perdiste));
				message.setText(R.string.loser_result);
				soundShowLost();
				break;
			case WINNER:
				
				message.setText(R.string.winner_result);
				soundShowWinner();
				break;
		}
	}



	/**
	 * Plays the win sound once and stores the player in mPlayer for later stopping and release.
	 */
	public void soundShowWinner() {

		mPlayer = MediaPlayer.create(this, R.raw.ganaste);
		mPlayer.setLooping(false);
		mPlayer.start();
	}

	public void soundShowLost() {

		mPlayer =
		MediaPlayer.create(this, R.raw.perdiste);
		mPlayer.setLooping(false);
		mPlayer.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The sound may have ended, or the back key left the screen, with the player not yet released.
		if (mPlayer != null)
			mPlayer.release();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_result, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// The settings item is consumed here but triggers no action.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
