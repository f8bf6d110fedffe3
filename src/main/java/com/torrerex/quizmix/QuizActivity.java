/*
 * Runs a seven-round, four-choice quiz for one category, either alone or against a simulated
 * opponent whose profile is fetched from the quiz service. onCreate downloads the category's
 * questions, and SetQuestion fills the buttons for the current round. HideDialog starts a
 * ten-second countdown, and either an answer or a timeout leads to NextQuestion. NextQuestion
 * shows the round dialog and then the next question, or opens ResultActivity after the last round.
 * Round number, remaining time, scores, the category and the answer log are static fields, so they
 * keep their values when a new instance starts in the same process, and the nested dialog fragment
 * reads them directly. In multiplayer a round ends only once flagAnswer shows that both sides have
 * answered.
 */
package com.torrerex.quizmix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both onPause and onStop finish the activity, so leaving the screen ends the game, and a new one
 * begins only by starting the activity again.
 */
public class QuizActivity extends Activity {

    /**
     * Current round, counted from 1, with seven rounds per game. onCreate does not reset it, so a
     * new activity starts from whatever value the previous game left; SetQuestion wraps it to 1
     * only when it is above 8.
     */
    public static int RoundNo = 1;
    /**
     * Counts down from 10 once per countdown tick, while the screen shows RemainingTime + 1.
     * Scoring uses the same value at the moment of answering, and every answer or timeout sets it
     * back to 10.
     */
    public static int RemainingTime = 10;//cuidado al cambiar estos parametros
    /**
     * Both scores are set to 0 when setupQuestions starts a download, not in onCreate.
     */
    public static int CurrentScore = 0;
    public static int CurrentOponentScore = 0;
    /**
     * The category from the "ITEM" extra; it is static because MyDialogFragment has no reference
     * to the activity and reads it directly.
     */
    public static Cathegory cat;
    /**
     * Recreated in onCreate; gets one object per answered question, with "QuestionID" and
     * "Correct". A question that times out adds nothing.
     */
    public static JSONArray QuizzLogDetails;
    /**
     * ResultActivity.WINNER when the match was won, else ResultActivity.LOSER. It is set just
     * before ResultActivity starts.
     */
    public static int MatchResult = ResultActivity.LOSER;
    /**
     * Obtained from the "Sound" preferences; nothing shown here commits through it.
     */
    private SharedPreferences.Editor editor;
    ImageView ImgVs;
    Button btnAnswer1, btnAnswer2, btnAnswer3, btnAnswer4;
    Button[] btnArray;
    MyDialogFragment frag;
    TextView txtUsrName, txtUsrScore, txtRemainingTime, txtQuestionTitle, txtVersusName, txtVersusScore;
    // Screen Vars
    boolean isDialogShowing = false;
    /**
     * Taken from the "MULTIPLAYER" extra, defaulting to false. It chooses between immediate
     * scoring and the two-answer round in the button handlers.
     */
    boolean isMultiplayer = true;
    /**
     * Number of answers received in the current round: the user's click and the opponent's delayed
     * runnable each add one. NextQuestion resets it to 0, and DisableButtonsMultiplayer closes the
     * round when it reaches 2.
     */
    int flagAnswer = 0;
    /**
     * Chosen button, 1 to 4, with 0 meaning no choice yet. oppAnswer is set as soon as the
     * question is shown, before the opponent's delay runs out.
     */
    int usrAnswer = 0;
    int oppAnswer = 0;
    /**
     * 1-based position of the correct answer in the current question, written by SetQuestion and
     * compared with usrAnswer and oppAnswer.
     */
    int correctAnswer = 0;
    private Menu menu;
    private ImageButton btnSound;
    private boolean isWithSoundPlaying;
    private MediaPlayer mPlayer;
    private MediaPlayer mAnswerPlayer;
    // Values to Ranking
    private static final String RESPONSE_CORRECT = "CORRECT";
    private static final String RESPONSE_INCORRECT = "INCORRECT";
    public static String bannerUrl;
    /**
     * Countdown for the current question, replaced by a new Timer in each HideDialog. The answer
     * handlers, DisableButtonsMultiplayer and the lifecycle methods cancel it.
     */
    public static Timer contDown;
    // The timer between rounds and the simulated opponent's answers; onPause stops both.
    Timer roundTimer;
    /**
     * Created with the activity on the main thread, so the opponent's runnables run there. onPause
     * removes all of them.
     */
    Handler handler = new Handler();
    /**
     * Filled once by setupQuestions and indexed by RoundNo - 1 in SetQuestion, so it must hold at
     * least seven questions.
     */
    ArrayList<Question> Questions = new ArrayList<>();
    private SharedPreferences prefs;

    /**
     * Order matters here. The views must exist before Picasso and the typefaces use them, and cat
     * must be read before ShowDialog, because the dialog fragment reads the static cat when it is
     * created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // set up Flurry
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, getResources().getString(R.string.flurry_api_key));

        // Set content view
        setContentView(R.layout.activity_quiz);
        // The saved "isWithSoundPlaying" flag defaults to true, so the looping background track
        // plays unless it was turned off.
        prefs = getSharedPreferences("Sound", Context.MODE_PRIVATE);
        editor = prefs.edit();

        mPlayer = MediaPlayer.create(this, R.raw.sound_playing);
        mPlayer.setLooping(true);

        isWithSoundPlaying = prefs.getBoolean("isWithSoundPlaying", true);
        if (isWithSoundPlaying)
            mPlayer.start();
        btnSound = (ImageButton) findViewById(R.id.buttonSound);

        // Set Up Views
        txtUsrName = (TextView) findViewById(R.id.txtName);
        txtUsrScore = (TextView) findViewById(R.id.txtScore);
        txtRemainingTime = (TextView) findViewById(R.id.tstRemainingTime);
        txtVersusName = (TextView) findViewById(R.id.txtVersus);
        txtVersusScore = (TextView) findViewById(R.id.txtVersusScore);
        txtQuestionTitle = (TextView) findViewById(R.id.txtQuestion);
        QuizzLogDetails = new JSONArray();

        btnAnswer1 = (Button) findViewById(R.id.btnAnswer1);
        btnAnswer2 = (Button) findViewById(R.id.btnAnswer2);
        btnAnswer3 = (Button) findViewById(R.id.btnAnswer3);
        btnAnswer4 = (Button) findViewById(R.id.btnAnswer4);

        btnArray = new Button[]{btnAnswer1, btnAnswer2, btnAnswer3, btnAnswer4};

        ImageView img = (ImageView) findViewById(R.id.imgPlayer);


        ImgVs = (ImageView) findViewById(R.id.imgVsTimeQuiz);
        Picasso.with(this).load(R.drawable.clock_vs).transform(new CropCircleTransformation()).into(ImgVs);
        final Utils u = new Utils(this);
        try {
            // The customer's name and picture come from a JSON string in the shared preferences. A
            // missing or malformed value throws, and the empty catch leaves both views as they
            // were laid out.
            String info = Utils.preferences.getString(Utils.FULL_CUSTOMER_INFO, "");
            JSONObject customerRoot = new JSONObject(info);
            JSONObject Customer = customerRoot.getJSONObject("Customer");

            txtUsrName.setText(Customer.getString("Name"));
            Picasso.with(this).load(Customer.getString("Picture")).transform(new CropCircleTransformation()).into(img);
        } catch (Exception ex) {

        }
        // set font type
        u.SetRegularTypeface(new TextView[]{txtUsrName, txtUsrScore, txtRemainingTime, txtVersusName, txtVersusScore, txtQuestionTitle, btnAnswer1, btnAnswer2, btnAnswer3, btnAnswer4});


        isMultiplayer = getIntent().getBooleanExtra("MULTIPLAYER", false);
        cat = (Cathegory) getIntent().getSerializableExtra("ITEM");


        if (isMultiplayer) {
            setupMultiplayer();
        }

        // Tapping pauses or resumes the background track: after pausing it shows ic_music_white,
        // after resuming ic_mute_white.
        btnSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    btnSound.setBackgroundResource(R.mipmap.ic_music_white);
                } else {
                    mPlayer.start();
                    btnSound.setBackgroundResource(R.mipmap.ic_mute_white);
                }
            }
        });

        // Check internet and start quiz
        if (u.isNetworkAvailable()) {
            // The round dialog covers the screen while questions download. The request's onFinish
            // calls HideDialog, which removes it, enables the buttons and starts the countdown.
            ShowDialog();
            setupQuestions(cat.CategoryId);
        } else {
            // Without a network the quiz never starts. The alert cannot be dismissed with back,
            // and its button relaunches this activity with the same intent, so the mode and
            // category carry over.
            AlertDialog alertDialog = new AlertDialog.Builder(
                    QuizActivity.this).create();

            // Setting Dialog Title
            alertDialog.setTitle("RECUERDA Y GANA");

            // Cannot be canceled with back button
            alertDialog.setCancelable(false);

            // Setting Dialog Message
            alertDialog.setMessage(Utils.NO_CONNECTION);

            // Setting OK Button: restart the activity
            alertDialog.setButton("Aceptar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                }
            });

            // Showing Alert Message
            alertDialog.show();
        }
    }

    /**
     * Asks the service for the player with the given id and shows their name, picture and a score
     * of 0 as the opponent. A response without "Success" true makes it call itself again with a
     * new random id, with no limit on retries; JSON and other errors are swallowed.
     */
    private void GetPlayer(int CustomerId) {
        try {
            Utils u = new Utils(this);
            // If the drawn id equals the user's own stored id (1000 when none is stored), the next
            // id is used so the user is not matched against themselves.
            if (CustomerId == u.preferences.getInt(Utils.CUSTOMER_ID, 1000))
                CustomerId++;

            RequestParams params = new RequestParams();
            params.add("id", String.valueOf(CustomerId));
            ServicesRestClient.get("Quizz.svc/GetPlayerById", params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    boolean isSuccess = response.optBoolean("Success", false);
                    if (isSuccess) {
                        try {
                            JSONObject VSPlayer = response.getJSONObject("Customer");
                            // A placeholder image is set first; Picasso replaces it once the
                            // opponent's picture loads.
                            ImgVs.setImageResource(R.mipmap.foto);
                            txtVersusName.setText(VSPlayer.getString("Name"));
                            txtVersusScore.setText("0");

                            Picasso.with(QuizActivity.this).load(VSPlayer.getString("Picture")).transform(new CropCircleTransformation()).into(ImgVs);

                        } catch (Exception ex) {

                        }
                    } else {
                        // Choose another player
                        Random r = new Random();
                        // nextInt(29000) gives 0 to 28999, so ids range from 1000 to 29999.
                        int myId = r.nextInt(29000) + 1000;
                        GetPlayer(myId);
                    }
                }

                @Override
                public void onFinish() {
                }
            });


        } catch (Exception ex) {

        }

    }

    /**
     * Starts the opponent lookup with a random id from 1000 to 29999. Without a network it shows
     * the same relaunch alert as onCreate.
     */
    private void setupMultiplayer() {

        Utils u = new Utils(this);
        if (u.isNetworkAvailable()) {

            try {
                Random r = new Random();
                int myId = r.nextInt(29000) + 1000;
                GetPlayer(myId);
            } catch (Exception ex) {

            }
        } else {

            AlertDialog alertDialog = new AlertDialog.Builder(
                    QuizActivity.this).create();

            // Setting Dialog Title
            alertDialog.setTitle("RECUERDA Y GANA");

            // Cannot be canceled with back button
            alertDialog.setCancelable(false);

            // Setting Dialog Message
            alertDialog.setMessage(Utils.NO_CONNECTION);

            // Setting OK Button: restart the activity
            alertDialog.setButton("Aceptar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                }
            });

            // Showing Alert Message
            alertDialog.show();

        }


    }

    /**
     * Adds RemainingTime + 1 points, doubled in round 7, and scores nothing once RoundNo is past
     * 7. For example, answering when the screen shows 7 (RemainingTime 6) gives 7 points, or 14 in
     * round 7; answering before the first countdown tick gives 11, or 22.
     */
    public void SetScore() {
        if (RoundNo <= 7) {
            if (RoundNo == 7) { // last round, multiply by 2
                CurrentScore = CurrentScore + (RemainingTime + 1) * 2;
                // In single-player, moving RoundNo past 7 stops any further scoring in this game.
                // It also makes the countdown in HideDialog end on its next tick and keeps
                // NextQuestion on the results path. In multiplayer RoundNo stays 7, so the other
                // side can still answer and score before both answers end the game.
                if (!isMultiplayer)
                    QuizActivity.RoundNo = 8;
            } else {
                CurrentScore = CurrentScore + (RemainingTime + 1);
            }
            txtUsrScore.setText(String.valueOf(CurrentScore));
        }
    }

    /**
     * Uses the same formula as SetScore, with the shared RemainingTime at the moment the
     * opponent's delayed runnable fires. About four seconds into a round, after four countdown
     * ticks, RemainingTime is 6, so a correct opponent answer earns 7.
     */
    public void SetScoreOpponent() {
        if (RoundNo <= 7) {
            if (RoundNo == 7) { // last round, multiply by 2
                CurrentOponentScore = CurrentOponentScore + (RemainingTime + 1) * 2;
            } else {
                CurrentOponentScore = CurrentOponentScore + (RemainingTime + 1);
            }
            txtVersusScore.setText(String.valueOf(CurrentOponentScore));
        }
    }


    /**
     * Resets both scores, then requests the category's questions. onSuccess calls SetQuestion even
     * when the service reports failure, so SetQuestion's size check ends the game in that case.
     * onFinish calls HideDialog.
     */
    public void setupQuestions(int CategoryId) {

        try {
            RequestParams params = new RequestParams();
            CurrentScore = 0;
            CurrentOponentScore = 0;
            params.add("id", String.valueOf(CategoryId));
            ServicesRestClient.get("Quizz.svc/GetQuestionsByCategory", params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    boolean isSuccess = response.optBoolean("Success", false);

                    if (isSuccess) {

                        try {
                            JSONArray questionArray = response.getJSONArray("Questions");

                            for (int i = 0; i < questionArray.length(); i++) {
                                JSONObject jQuestion = questionArray.getJSONObject(i);

                                // A question whose answers or fields fail to parse is dropped, and
                                // the loop continues with the next one. The list can therefore end
                                // up shorter than the response.
                                ArrayList<Answer> ans = new ArrayList<>();
                                try {
                                    JSONArray answers = jQuestion.getJSONArray("Answers");

                                    for (int x = 0; x < answers.length(); x++) {
                                        JSONObject jAnswer = answers.getJSONObject(x);
                                        ans.add(new Answer(jAnswer.getInt("AnswerId"), jAnswer.getString("AnswerText"), jAnswer.getBoolean("Correct")));
                                    }

                                    Question q = new Question(jQuestion.getInt("QuestionId"), jQuestion.getString("QuestionText"), ans);
                                    Questions.add(q);
                                } catch (Exception ex) {

                                }

                            }

                        } catch (Exception ex) {

                        }
                    }
                    // Runs whether or not parsing succeeded; SetQuestion itself finishes the
                    // activity when fewer than seven questions arrived.
                    SetQuestion();
                }

                @Override
                public void onFinish() {
                    HideDialog();
                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * Ends the current round. For rounds 1 to 6 it runs a two-tick timer: the first tick advances
     * RoundNo and shows its dialog, and the second tick, 3 s later, hides it and shows the
     * question. From round 7 on, it decides the match result and opens ResultActivity.
     */
    private void NextQuestion() {
        // Clears the multiplayer answer count so that the next round starts waiting for two fresh
        // answers.
        flagAnswer = 0;

        btnSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    btnSound.setBackgroundResource(R.mipmap.ic_music_white);
                } else {
                    mPlayer.start();
                    btnSound.setBackgroundResource(R.mipmap.ic_mute_white);
                }
            }
        });

        if (RoundNo <= 6) {
            // First tick shows the round dialog, the next one hides it and shows the question
            final Timer t = new Timer();
            roundTimer = t;
            t.scheduleAtFixedRate(new TimerTask() {
                                      @Override
                                      public void run() {
                                          runOnUiThread(new Runnable() {
                                              @Override
                                              public void run() {
                                                  // If ShowDialog found no network, it leaves
                                                  // isDialogShowing false, so the next tick increments
                                                  // RoundNo again instead of moving on to the
                                                  // question.
                                                  if (!isDialogShowing) {
                                                      RoundNo = RoundNo + 1;
                                                      ShowDialog();
                                                      try {
                                                          // Blocks the main thread for 1.5 s while the dialog
                                                          // is up; the dialog then stays for the rest of the 3
                                                          // s period until the second tick.
                                                          Thread.sleep(1500);
                                                      } catch (Exception e) {

                                                      }
                                                  } else {
                                                      HideDialog();
                                                      SetQuestion();
                                                      // Cancelling after one show-and-hide pair makes the
                                                      // timer fire exactly twice for each round change.
                                                      t.cancel();
                                                  }
                                              }
                                          });

                                      }

                                  }, 0, 3000
            );
        } else {
            // RoundNo is 7 here in multiplayer, or 8 after the last single-player answer. Either
            // way MatchResult is set before the result screen starts, and this activity finishes.
            Intent i = new Intent(this, ResultActivity.class);

            // Alone, any positive score wins: each correct answer adds at least 1 point, so one
            // correct answer is enough.
            if (!isMultiplayer) {
                if (CurrentScore > 0) {
                    MatchResult = ResultActivity.WINNER;
                } else {
                    MatchResult = ResultActivity.LOSER;
                }
            } else {
                // Against the opponent, a tie counts as a win as long as the user scored. For
                // example, 30 to 30 wins, 0 to 0 loses, and 12 to 20 loses.
                if ((CurrentScore >= CurrentOponentScore) && (CurrentScore > 0)) {
                    MatchResult = ResultActivity.WINNER;
                } else {
                    MatchResult = ResultActivity.LOSER;
                }
            }

            startActivity(i);
            finish();
        }
    }

    /**
     * Single-player path: disabling all four buttons prevents a second answer to the same question
     * before NextQuestion runs. Any exception from NextQuestion is swallowed.
     */
    private void DisableButtons() {
        for (Button b : btnArray) {
            b.setEnabled(false);
        }

        try {
            NextQuestion();
        } catch (Exception ex) {

        }

    }

    /**
     * Called once for the user's click (true) and once for the opponent's runnable (false). Only
     * the user's call scores and disables the buttons, because the opponent's score is added in
     * its own runnable. Whichever call brings flagAnswer to 2 reveals both picks and starts the
     * next round.
     */
    private void DisableButtonsMultiplayer(boolean comesFromUser) {

        if (comesFromUser) {

            if (usrAnswer == correctAnswer) {
                SetScore();
            }

            for (Button b : btnArray) {
                b.setEnabled(false);
            }
        }

        try {
            // Both the user and the opponent have answered
            if (flagAnswer == 2) {
                // Colours and sounds are held back until both sides have answered, so the user
                // does not see whether they were right before the opponent answers.
                markAnswers(usrAnswer, oppAnswer);

                oppAnswer = 0;
                usrAnswer = 0;
                flagAnswer = 0;

                // Cancelling the countdown keeps its timeout path from calling NextQuestion a
                // second time for the same round.
                contDown.cancel();
                NextQuestion();
                QuizActivity.RemainingTime = 10;

            }
        } catch (Exception e) {
        }

    }

    /**
     * Colours the user's button and then the opponent's button: button_naranja with the success
     * sound for the correct choice, button_azul_select with the error sound otherwise. If both
     * picked the same button it is painted twice with the same result. A choice of 0 falls to the
     * default case, and two sounds can overlap.
     */
    private void markAnswers(int usrChoice, int oppChoice) {

        switch (usrChoice) {
            case 1:
                if (usrChoice == correctAnswer) {
                    btnAnswer1.setBackground(getDrawable(this, R.drawable.button_naranja));
                    soundAsk(RESPONSE_CORRECT);

                } else {
                    btnAnswer1.setBackground(getDrawable(this, R.drawable.button_azul_select));
                    soundAsk(RESPONSE_INCORRECT);
                }

                break;

            case 2:

                if (usrChoice == correctAnswer) {
                    btnAnswer2.setBackground(getDrawable(this, R.drawable.button_naranja));
                    soundAsk(RESPONSE_CORRECT);
                } else {
                    btnAnswer2.setBackground(getDrawable(this, R.drawable.button_azul_select));
                    soundAsk(RESPONSE_INCORRECT);
                }

                break;

            case 3:
                if (usrChoice == correctAnswer) {
                    btnAnswer3.setBackground(getDrawable(this, R.drawable.button_naranja));
                    soundAsk(RESPONSE_CORRECT);
                } else {
                    btnAnswer3.setBackground(getDrawable(this, R.drawable.button_azul_select));
                    soundAsk(RESPONSE_INCORRECT);
                }

                break;

            case 4:
                if (usrChoice == correctAnswer) {
                    btnAnswer4.setBackground(getDrawable(this, R.drawable.button_naranja));
                    soundAsk(RESPONSE_CORRECT);
                } else {
                    btnAnswer4.setBackground(getDrawable(this, R.drawable.button_azul_select));
                    soundAsk(RESPONSE_INCORRECT);
                }

                break;


            default:
                break;
        }

        switch (oppChoice) {
            case 1:
                if (oppChoice == correctAnswer) {
                    btnAnswer1.setBackground(getDrawable(this, R.drawable.button_naranja));
                    soundAsk(RESPONSE_CORRECT);
                } else {
                    btnAnswer1.setBackground(getDrawable(this, R.drawable.button_azul_select));
                    soundAsk(RESPONSE_INCORRECT);
                }

                break;

            case 2:
                if (oppChoice == correctAnswer) {
                    btnAnswer2.setBackground(getDrawable(this, R.drawable.button_naranja));
                    soundAsk(RESPONSE_CORRECT);
                } else {
                    btnAnswer2.setBackground(getDrawable(this, R.drawable.button_azul_select));
                    soundAsk(RESPONSE_INCORRECT);
                }

                break;

            case 3:
                if (oppChoice == correctAnswer) {
                    btnAnswer3.setBackground(getDrawable(this, R.drawable.button_naranja));
                    soundAsk(RESPONSE_CORRECT);
                } else {
                    btnAnswer3.setBackground(getDrawable(this, R.drawable.button_azul_select));
                    soundAsk(RESPONSE_INCORRECT);
                }

                break;

            case 4:
                if (oppChoice == correctAnswer) {
                    btnAnswer4.setBackground(getDrawable(this, R.drawable.button_naranja));
                    soundAsk(RESPONSE_CORRECT);
                } else {
                    btnAnswer4.setBackground(getDrawable(this, R.drawable.button_azul_select));
                    soundAsk(RESPONSE_INCORRECT);
                }

                break;


            default:
                break;
        }

    }

    private void soundAsk(String value) {
        // Callers pass only the two RESPONSE constants; any other value would start whatever
        // player mAnswerPlayer already held. A new MediaPlayer is created on every call and
        // released once it has played.
        if (value.equals(RESPONSE_CORRECT)) {
            mAnswerPlayer = MediaPlayer.create(this, R.raw.sound_succes);
            mAnswerPlayer.setLooping(false);

        } else if (value.equals(RESPONSE_INCORRECT)) {
            mAnswerPlayer = MediaPlayer.create(this, R.raw.sound_error);
            mAnswerPlayer.setLooping(false);

        }
        mAnswerPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mAnswerPlayer.start();

    }


    /**
     * Besides enabling the buttons, it restores button_azul on all four, clearing the colours that
     * the previous round's answers left.
     */
    private void EnableButtons() {

        for (Button b : btnArray) {
            b.setEnabled(true);
            b.setBackground(getDrawable(this, R.drawable.button_azul));
        }
    }

    /**
     * Picks the drawable lookup by API level: ContextCompat from Lollipop on, and
     * Resources.getDrawable(int) before that. Being static, it can be called from the anonymous
     * listeners with QuizActivity.this.
     */
    public static final Drawable getDrawable(Context context, int id) {
        final int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.LOLLIPOP) {
            return ContextCompat.getDrawable(context, id);

        } else {
            return context.getResources().getDrawable(id);
        }
    }

    /**
     * Shows the question for RoundNo. It records which position is correct, puts the first four
     * answer texts on the buttons and installs click handlers that capture those four answers and
     * one log object. In multiplayer it also schedules the opponent's answer; in single-player it
     * sets flagAnswer to 2.
     */
    private void SetQuestion() {
        if (RoundNo > 8) {
            RoundNo = 1;
        }
        if (Questions.size() < 7) {
            // The service refused, could not be reached or sent fewer than the seven questions
            // a game needs: end the game instead of indexing past the list.
            Toast.makeText(this, Utils.NO_CONNECTION, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Rounds index the downloaded list directly, so round 1 maps to index 0, and Questions
        // holds at least seven entries here. This is the only place RoundNo gets wrapped back to 1,
        // and only when it is above 8.
        Question q = Questions.get(RoundNo - 1);

        // Counts positions from 1, so answers marked false, true, false, false give correctAnswer
        // 2. If several are marked correct the last one wins, and if none is marked the previous
        // question's value stays.
        int i = 0;
        for (Answer an :
                q.Answers) {
            i++;
            if (an.IsCorrect) {
                correctAnswer = i;
            }
        }

        // Log entry for this question: its ID and whether the user's answer was correct
        final JSONObject jLog = new JSONObject();

        try {

            // A question with fewer than four answers throws at one of the get calls. The catch
            // then ends the method, so the handlers and the opponent for this question are not set
            // up.
            txtQuestionTitle.setText(q.Question);

            jLog.put("QuestionID", q.QuestionId);

            final Answer Answer1 = q.Answers.get(0);
            btnAnswer1.setText(Answer1.Answer);

            final Answer Answer2 = q.Answers.get(1);
            btnAnswer2.setText(Answer2.Answer);

            final Answer Answer3 = q.Answers.get(2);
            btnAnswer3.setText(Answer3.Answer);

            final Answer Answer4 = q.Answers.get(3);
            btnAnswer4.setText(Answer4.Answer);

            // Each of the four handlers follows one pattern. Alone, it scores and colours the
            // answer immediately, stops the countdown and moves on. In multiplayer it only logs
            // and records the choice, leaving scoring and colours to DisableButtonsMultiplayer.
            // The jLog object is shared by all four handlers; since the buttons are disabled after
            // a click, it is normally appended once.
            btnAnswer1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (!isMultiplayer) {

                        if (Answer1.IsCorrect) {
                            SetScore();
                            v.setBackground(getDrawable(QuizActivity.this, R.drawable.button_naranja));
                            soundAsk(RESPONSE_CORRECT);
                        } else {
                            v.setBackground(getDrawable(QuizActivity.this, R.drawable.button_azul_select));
                            soundAsk(RESPONSE_INCORRECT);
                        }


                        // The countdown is cancelled before DisableButtons calls NextQuestion, so
                        // the timeout path cannot start a second round change. RemainingTime goes
                        // back to 10 for the next question.
                        contDown.cancel();
                        DisableButtons();
                        RemainingTime = 10;

                        try {
                            jLog.put("Correct", Answer1.IsCorrect);
                            QuizzLogDetails.put(jLog);

                        } catch (Exception ex) {

                        }

                    } else {
                        try {
                            jLog.put("Correct", Answer1.IsCorrect);
                            QuizzLogDetails.put(jLog);

                        } catch (Exception ex) {

                        }
                        // Scoring is deferred: DisableButtonsMultiplayer compares usrAnswer with
                        // correctAnswer, so the points depend on RemainingTime at the moment of
                        // the click.
                        usrAnswer = 1;
                        flagAnswer++;
                        DisableButtonsMultiplayer(true);
                    }

                }
            });

            btnAnswer2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (!isMultiplayer) {

                        if (Answer2.IsCorrect) {
                            SetScore();
                            v.setBackground(getDrawable(QuizActivity.this, R.drawable.button_naranja));
                            soundAsk(RESPONSE_CORRECT);
                        } else {
                            v.setBackground(getDrawable(QuizActivity.this, R.drawable.button_azul_select));
                            soundAsk(RESPONSE_INCORRECT);
                        }

                        contDown.cancel();
                        DisableButtons();

                        try {
                            jLog.put("Correct", Answer2.IsCorrect);
                            QuizzLogDetails.put(jLog);

                        } catch (Exception ex) {

                        }

                        RemainingTime = 10;
                    } else {
                        try {
                            jLog.put("Correct", Answer2.IsCorrect);
                            QuizzLogDetails.put(jLog);

                        } catch (Exception ex) {

                        }
                        usrAnswer = 2;
                        flagAnswer++;
                        DisableButtonsMultiplayer(true);
                    }

                }
            });

            btnAnswer3.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {


                    if (!isMultiplayer) {

                        if (Answer3.IsCorrect) {
                            SetScore();
                            v.setBackground(getDrawable(QuizActivity.this, R.drawable.button_naranja));
                            soundAsk(RESPONSE_CORRECT);
                        } else {
                            v.setBackground(getDrawable(QuizActivity.this, R.drawable.button_azul_select));
                            soundAsk(RESPONSE_INCORRECT);
                        }

                        contDown.cancel();
                        DisableButtons();


                        try {
                            jLog.put("Correct", Answer3.IsCorrect);
                            QuizzLogDetails.put(jLog);

                        } catch (Exception ex) {

                        }

                        RemainingTime = 10;
                    } else {
                        try {
                            jLog.put("Correct", Answer3.IsCorrect);
                            QuizzLogDetails.put(jLog);

                        } catch (Exception ex) {

                        }
                        usrAnswer = 3;
                        flagAnswer++;
                        DisableButtonsMultiplayer(true);
                    }

                }
            });

            btnAnswer4.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (!isMultiplayer) {

                        if (Answer4.IsCorrect) {
                            SetScore();
                            v.setBackground(getDrawable(QuizActivity.this, R.drawable.button_naranja));
                            soundAsk(RESPONSE_CORRECT);
                        } else {
                            v.setBackground(getDrawable(QuizActivity.this, R.drawable.button_azul_select));
                            soundAsk(RESPONSE_INCORRECT);
                        }

                        contDown.cancel();
                        DisableButtons();


                        try {
                            jLog.put("Correct", Answer4.IsCorrect);
                            QuizzLogDetails.put(jLog);

                        } catch (Exception ex) {

                        }

                        RemainingTime = 10;
                    } else {
                        try {
                            jLog.put("Correct", Answer4.IsCorrect);
                            QuizzLogDetails.put(jLog);

                        } catch (Exception ex) {

                        }
                        usrAnswer = 4;
                        flagAnswer++;
                        DisableButtonsMultiplayer(true);
                    }

                }
            });

            if (isMultiplayer) {

                // Simulated opponent picks a random answer after a random delay
                Random r = new Random();
                // The opponent answers after 1500 to 9999 ms and picks a position from 1 to 4
                // regardless of which one is correct. With one correct answer, it is right one
                // time in four.
                int playerTime = r.nextInt(8500) + 1500;
                final int answer = r.nextInt(4) + 1;
                oppAnswer = answer;

                // Given the range above, this check always passes, so a multiplayer round always
                // has an opponent answer scheduled.
                if (playerTime <= 10000) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            switch (answer) {
                                case 1:
                                    if (Answer1.IsCorrect) {
                                        SetScoreOpponent();
                                    }
                                    break;
                                case 2:
                                    if (Answer2.IsCorrect) {
                                        SetScoreOpponent();
                                    }
                                    break;
                                case 3:
                                    if (Answer3.IsCorrect) {
                                        SetScoreOpponent();
                                    }
                                    break;
                                case 4:
                                    if (Answer4.IsCorrect) {
                                        SetScoreOpponent();
                                    }
                                    break;
                                default:
                                    break;

                            }
                            // Counts the opponent's answer; if the user has already clicked, this
                            // brings flagAnswer to 2 and closes the round.
                            flagAnswer++;
                            DisableButtonsMultiplayer(false);

                        }


                    }, playerTime);
                }

            } else {
                flagAnswer = 2;
            }

        } catch (Exception ex) {

        }


    }

    /**
     * Creates a new non-cancelable round dialog on each call and keeps it in frag, which
     * HideDialog and the lifecycle methods dismiss. Without a network it shows the relaunch alert
     * instead.
     */
    private void ShowDialog() {
        System.gc();

        try {
            if (new Utils(this).isNetworkAvailable()) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();

                frag = new MyDialogFragment();

                // Set Cancelable as False
                frag.setCancelable(false);

                // Show Dialog
                frag.show(ft, "txn_tag");
                // NextQuestion's timer reads this flag to decide whether its tick should show the
                // dialog or hide it.
                isDialogShowing = true;
            } else {

                AlertDialog alertDialog = new AlertDialog.Builder(
                        QuizActivity.this).create();

                // Setting Dialog Title
                alertDialog.setTitle("RECUERDA Y GANA");

                // Cannot be canceled with back button
                alertDialog.setCancelable(false);

                // Setting Dialog Message
                alertDialog.setMessage(Utils.NO_CONNECTION);

                // Setting OK Button: restart the activity
                alertDialog.setButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    }
                });

                // Showing Alert Message
                alertDialog.show();

            }
        } catch (Exception ex) {
        }
    }

    /**
     * Expects ShowDialog to have set frag first. It dismisses the dialog, re-enables the buttons
     * and starts the countdown for the question being shown.
     */
    private void HideDialog() {
        frag.dismiss();
        EnableButtons();

        isDialogShowing = false;

        // Countdown for the current question
        contDown = new Timer();
        // Ticks start 300 ms after the call and then come every second. Tracing from RemainingTime
        // 10: the ticks at 300 ms through 9300 ms lower it to 0 while showing 10 down to 1. The
        // tick at 10300 ms takes the else branch.
        contDown.scheduleAtFixedRate(new TimerTask() {
                                         @Override
                                         public void run() {
                                             runOnUiThread(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     if (RemainingTime > 0 && RoundNo <= 7) {
                                                         RemainingTime--;
                                                         txtRemainingTime.setText(String.valueOf(RemainingTime + 1));
                                                     } else {
                                                         // Timeout: no score and no log entry. NextQuestion
                                                         // also resets flagAnswer, so a half-answered
                                                         // multiplayer round is dropped.
                                                         RemainingTime = 10;
                                                         NextQuestion();
                                                         contDown.cancel();
                                                     }
                                                 }
                                             });

                                         }

                                     }, 300, 1000
        );


    }

    /**
     * Dismissing with state loss is allowed after the state has been saved, which a plain dismiss
     * is not. Calling finish ends the game when the screen is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (frag != null)
            frag.dismissAllowingStateLoss();
        mPlayer.pause();
        if (contDown != null)
            contDown.cancel();
        finish();
    }

    /**
     * Stops the countdown, the round timer and any pending opponent answer, so that none of them
     * touches the views after the activity finishes.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (frag != null)
            frag.dismissAllowingStateLoss();
        mPlayer.pause();

        if (contDown != null)
            contDown.cancel();
        if (roundTimer != null)
            roundTimer.cancel();
        handler.removeCallbacksAndMessages(null);
        finish();
    }

    /**
     * Releases the background player, which cannot be used after this.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPlayer.release();
    }

    /**
     * super finishes the activity; the background track is then stopped.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mPlayer.stop();
    }

    /**
     * Full-screen dialog shown between rounds with the category image and title and the round
     * number. As a static nested fragment it reads the static cat and RoundNo, so both must be set
     * before ShowDialog creates it.
     */
    public static class MyDialogFragment extends DialogFragment {
        Cathegory cathegory;
        ImageView cathegoryImage;
        TextView txtCathName, txtCurrentRound, txtRound;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Copied when the fragment is created, so a later change to cat does not affect a
            // dialog that is already showing.
            cathegory = cat;
            // Set Style
            setStyle(DialogFragment.STYLE_NORMAL, R.style.QUIZ_DIALOG);

        }

        @Override
        public void onStart() {
            super.onStart();
            Dialog d = getDialog();
            if (d != null) {
                // Stretches the dialog window to the full screen once it exists.
                int width = WindowManager.LayoutParams.FILL_PARENT;
                int height = WindowManager.LayoutParams.FILL_PARENT;
                d.getWindow().setLayout(width, height);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fullscreen_dialog, container, false);

            cathegoryImage = (ImageView) root.findViewById(R.id.imgCathImage);
            txtCathName = (TextView) root.findViewById(R.id.txtCathTitle);
            txtRound = (TextView) root.findViewById(R.id.txtRoundNumber);
            // The labels are built from RoundNo: round 3 shows "RONDA 03" and "3 DE 7".
            txtRound.setText("RONDA 0" + String.valueOf(QuizActivity.RoundNo));
            txtCurrentRound = (TextView) root.findViewById(R.id.txtCurrentRound);
            txtCurrentRound.setText(String.valueOf(QuizActivity.RoundNo) + " DE 7");
            TextView lblCathTitle = (TextView) root.findViewById(R.id.txtCathLabel);

            // set screem params
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // The category image is 65% of the screen width; on a 1080-pixel-wide display that is
            // 702 pixels.
            double requiredSize = (size.x * 0.65);
            cathegoryImage.getLayoutParams().width = (int) requiredSize;

            Picasso.with(getActivity()).load(cathegory.ImageUrl).into(cathegoryImage);


            // Set the font type to all labels
            Utils u = new Utils(getActivity());
            u.SetRegularTypeface(new TextView[]{txtRound, txtCurrentRound, txtCathName, lblCathTitle});
            txtCathName.setText(cathegory.Title);

            return root;
        }


    }
}
