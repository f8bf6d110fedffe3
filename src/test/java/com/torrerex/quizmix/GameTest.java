/*
 * Plays quizzes against the stub service. It covers a vs-time game through all seven rounds and a
 * vs-player game that waits for the sponsor banner and an opponent. It also covers the result
 * screen and its game log, a timeout, ties, the last round waiting for both answers, a refused
 * question set, timers stopping on leaving, and opponent lookup retries. QuizActivity keeps its
 * round, time, scores and result in static fields, so tests set them directly to start at a given
 * round or force an outcome. The After method cancels the shared countdown so it cannot carry into
 * the next test.
 */
package com.torrerex.quizmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class GameTest extends ServiceTestBase {

    @After
    public void stopCountdown() {
        // contDown is static and outlives the activity, so a countdown left running would keep
        // ticking into later tests.
        if (QuizActivity.contDown != null)
            QuizActivity.contDown.cancel();
    }

    /**
     * Category 1, with its image served from the stub service's Images path.
     */
    private static Cathegory historia() {
        return new Cathegory(1, "Historia", "Fechas, personajes y civilizaciones.",
                service.baseUrl() + "Images/historia.png");
    }

    private static ActivityController<SelectedCathegory> categoryScreen() throws Exception {
        logIn();
        return Robolectric.buildActivity(SelectedCathegory.class, new Intent().putExtra("ITEM", historia())).setup();
    }

    /** A logged-in customer's quiz, started at the given round, once its question shows. */
    private static ActivityController<QuizActivity> startQuiz(boolean multiplayer, int round) throws Exception {
        logIn();
        // The static round and time are set before the activity is built, so it starts with these
        // values.
        QuizActivity.RoundNo = round;
        QuizActivity.RemainingTime = 10;
        ActivityController<QuizActivity> quiz = Robolectric.buildActivity(QuizActivity.class, new Intent()
                .putExtra("ITEM", historia()).putExtra("MULTIPLAYER", multiplayer)).setup();
        // Returns only once the round's question is on screen and its answers can be tapped.
        waitForQuestion(quiz.get(), round);
        return quiz;
    }

    private static MediaPlayer player(Activity screen) throws Exception {
        // mPlayer is private, so reflection reads it to check the music's state.
        Field player = screen.getClass().getDeclaredField("mPlayer");
        player.setAccessible(true);
        return (MediaPlayer) player.get(screen);
    }

    private static void waitForQuestion(QuizActivity quiz, int round) throws Exception {
        // Ready means no dialog between rounds, the answers enabled, the questions loaded up to
        // this round and this round's question shown.
        waitFor(0, () -> !quiz.isDialogShowing && quiz.btnAnswer1.isEnabled() && quiz.Questions.size() >= round
                && quiz.txtQuestionTitle.getText().toString().equals(quiz.Questions.get(round - 1).Question));
        // Round labels use a leading zero and a fixed total of seven; round 3 reads 'RONDA 03' and
        // '3 DE 7'.
        assertEquals("RONDA 0" + round, quiz.frag.txtRound.getText().toString());
        assertEquals(round + " DE 7", quiz.frag.txtCurrentRound.getText().toString());
    }

    /**
     * Returns the button of the first right (or the first wrong) answer; only the first four
     * answers are checked, one per entry of btnArray.
     */
    private static Button answer(QuizActivity quiz, int round, boolean right) {
        ArrayList<Answer> answers = quiz.Questions.get(round - 1).Answers;
        for (int i = 0; i < 4; i++)
            if (answers.get(i).IsCorrect == right)
                return quiz.btnArray[i];
        throw new AssertionError("no such answer");
    }

    private static int resource(Drawable drawable) {
        // Gives the resource id a drawable was made from, so backgrounds can be compared by id.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void vsTimeGamePlaysSevenTimedRoundsToTheResult() throws Exception {
        SelectedCathegory screen = categoryScreen().get();
        // With the sound preference off, the music waits for the sound button.
        screen.getSharedPreferences("Sound", Context.MODE_PRIVATE).edit().putBoolean("isWithSoundPlaying", false).commit();
        screen.findViewById(R.id.btnVsTime).performClick();
        QuizActivity quiz = next(screen, QuizActivity.class);
        assertFalse(quiz.isMultiplayer);

        ImageButton music = (ImageButton) quiz.findViewById(R.id.buttonSound);
        assertFalse(player(quiz).isPlaying());
        music.performClick();
        // Each tap swaps the icon: mute after the first, music after the second.
        assertEquals(R.mipmap.ic_mute_white, resource(music.getBackground()));
        music.performClick();
        assertEquals(R.mipmap.ic_music_white, resource(music.getBackground()));

        int score = 0;
        for (int round = 1; round <= 7; round++) {
            waitForQuestion(quiz, round);
            // Read before the click: points are the seconds left plus one, doubled in round 7.
            // With 10 seconds left that is 11 points, or 22 in the last round.
            int points = (QuizActivity.RemainingTime + 1) * (round == 7 ? 2 : 1);
            Button right = answer(quiz, round, true);
            right.performClick();
            score += points;
            assertEquals(String.valueOf(score), quiz.txtUsrScore.getText().toString());
            // A right answer turns its button to button_naranja.
            assertEquals(R.drawable.button_naranja, resource(right.getBackground()));
        }

        assertEquals(ResultActivity.class.getName(), shadowOf(quiz).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ResultActivity.WINNER, QuizActivity.MatchResult);
        // One log detail is kept for each answered round.
        assertEquals(7, QuizActivity.QuizzLogDetails.length());
    }

    @Test
    public void vsPlayerGameMeetsAnOpponentAfterTheBanner() throws Exception {
        ActivityController<SelectedCathegory> controller = categoryScreen();
        SelectedCathegory screen = controller.get();
        // Cleared so that the wait below sees the banner this click creates, not one left over
        // from an earlier test.
        SelectedCathegory.fragBanner = null;
        screen.findViewById(R.id.btnVsPlayer).performClick();
        // One tap: the button waits for the banner's answer.
        assertFalse(screen.findViewById(R.id.btnVsPlayer).isEnabled());
        waitFor(0, () -> SelectedCathegory.fragBanner != null && SelectedCathegory.fragBanner.getDialog() != null);
        // The banner's countdown starts at 3 seconds.
        assertEquals(3, SelectedCathegory.secs);
        // The sponsor's image shows before the game starts.
        waitFor(50, () -> SelectedCathegory.fragBanner.bannerImage.getDrawable() != null);
        // No game has started while the banner is showing.
        assertNull(shadowOf(screen).peekNextStartedActivity());
        // The player leaves the app while the banner shows; its end still starts the game.
        controller.pause().saveInstanceState(new Bundle()).stop();
        waitFor(100, () -> shadowOf(screen).peekNextStartedActivity() != null);
        QuizActivity quiz = next(screen, QuizActivity.class);
        assertTrue(quiz.isMultiplayer);
        assertTrue(player(quiz).isPlaying());

        waitForQuestion(quiz, 1);
        waitFor(0, () -> quiz.txtVersusName.getText().length() > 0);
        List<Integer> asked = service.playerLookups;
        int opponentId = asked.get(asked.size() - 1);
        // The opponent id that was asked for lies between 1000 and 20999.
        assertTrue(opponentId >= 1000 && opponentId < 21000);
        int opponentChoice = quiz.oppAnswer;
        // oppAnswer counts from 1, so 1 is subtracted to index Answers and btnArray.
        boolean opponentRight = quiz.Questions.get(0).Answers.get(opponentChoice - 1).IsCorrect;
        Button right = answer(quiz, 1, true);
        right.performClick();

        // The opponent answers within the ten seconds; then both answers are marked.
        waitFor(500, () -> quiz.isDialogShowing);
        assertEquals(R.drawable.button_naranja, resource(right.getBackground()));
        // The opponent's choice turns orange if it was right, and button_azul_select if not.
        assertEquals(opponentRight ? R.drawable.button_naranja : R.drawable.button_azul_select,
                resource(quiz.btnArray[opponentChoice - 1].getBackground()));
        assertEquals(opponentRight, QuizActivity.CurrentOponentScore > 0);
        assertEquals(String.valueOf(QuizActivity.CurrentOponentScore), quiz.txtVersusScore.getText().toString());
        waitForQuestion(quiz, 2);
    }

    @Test
    public void resultShowsTheWinAndLogsTheGame() throws Exception {
        QuizActivity quiz = startQuiz(false, 7).get();
        // The log count before this game, so the new log is found at this index.
        int logged = service.quizLogs.size();
        answer(quiz, 7, true).performClick();

        ActivityController<ResultActivity> controller = Robolectric.buildActivity(ResultActivity.class,
                shadowOf(quiz).getNextStartedActivity()).setup();
        ResultActivity result = controller.get();
        // The win text and points; name and country must come from the saved customer.
        assertEquals("\u00a1GANASTE!", text(result, R.id.txtMessage));
        assertEquals(QuizActivity.CurrentScore + "pts.", text(result, R.id.txtPoints));
        assertEquals("Ana L\u00f3pez", text(result, R.id.txtResultName));
        assertEquals("Chile", text(result, R.id.txtResultCountry));
        assertEquals(R.drawable.ganaste, resource(((ImageView) result.findViewById(R.id.imageStatus)).getDrawable()));
        ImageView picture = (ImageView) result.findViewById(R.id.imgUserPict);
        // The picture and the game log both arrive asynchronously, so the test waits for both.
        waitFor(50, () -> picture.getDrawable() != null && service.quizLogs.size() > logged);

        JSONObject log = service.quizLogs.get(logged);
        // The log must carry the saved customer's ContactId, the category, the score, the result
        // and one detail for the single round played.
        assertEquals(savedCustomer().getInt("ContactId"), log.getInt("ContactId"));
        assertEquals(1, log.getInt("CategoryId"));
        assertEquals(QuizActivity.CurrentScore, log.getInt("GameScore"));
        assertEquals(ResultActivity.WINNER, log.getInt("QuizzResult"));
        JSONObject detail = log.getJSONArray("QuizzLogDetails").getJSONObject(0);
        assertEquals(quiz.Questions.get(6).QuestionId, detail.getInt("QuestionID"));
        assertTrue(detail.getBoolean("Correct"));

        // The sound has ended when the player restarts; leaving the screen releases its player.
        MediaPlayer sound = player(result);
        // Marks the sound as finished, so restarting finds it completed rather than playing.
        shadowOf(sound).setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
        result.findViewById(R.id.btnRestart).performClick();
        next(result, IndexActivity.class);
        assertTrue(result.isFinishing());
        controller.pause().stop().destroy();
        // END is the released state, so destroying the screen released its player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
    }

    @Test
    public void timeoutInTheLastRoundLeavesNoPointsAndLoses() throws Exception {
        QuizActivity quiz = startQuiz(false, 7).get();
        // With zero seconds left, the countdown runs out on its next tick.
        QuizActivity.RemainingTime = 0;
        waitFor(0, () -> shadowOf(quiz).peekNextStartedActivity() != null);

        assertEquals(0, QuizActivity.CurrentScore);
        // A timed-out round adds neither score nor log detail.
        assertEquals(0, QuizActivity.QuizzLogDetails.length());
        assertEquals(ResultActivity.LOSER, QuizActivity.MatchResult);
        ResultActivity result = next(quiz, ResultActivity.class);
        assertEquals("PERDISTE", text(result, R.id.txtMessage));
        assertEquals(R.drawable.perdiste, resource(((ImageView) result.findViewById(R.id.imageStatus)).getDrawable()));
    }

    /**
     * Plays round 7 of a vs-player game with both scores forced to the same value and a wrong
     * answer, once flagAnswer has reached 1; the match result then comes from the tie rule.
     */
    private static int finishTied(int points) throws Exception {
        QuizActivity quiz = startQuiz(true, 7).get();
        waitFor(500, () -> quiz.flagAnswer == 1);
        QuizActivity.CurrentScore = points;
        QuizActivity.CurrentOponentScore = points;
        answer(quiz, 7, false).performClick();
        assertEquals(ResultActivity.class.getName(), shadowOf(quiz).getNextStartedActivity().getComponent().getClassName());
        return QuizActivity.MatchResult;
    }

    @Test
    public void vsPlayerTieWinsOnlyAboveZero() throws Exception {
        // A tie at 12 counts as a win, and a tie at 0 counts as a loss.
        assertEquals(ResultActivity.WINNER, finishTied(12));
        assertEquals(ResultActivity.LOSER, finishTied(0));
    }

    @Test
    public void vsPlayerLastRoundWaitsForBothAnswers() throws Exception {
        QuizActivity quiz = startQuiz(true, 7).get();
        // A right answer in the last round counts double; with 10 seconds left that is 22 points.
        int points = (QuizActivity.RemainingTime + 1) * 2;
        answer(quiz, 7, true).performClick();
        assertEquals(points, QuizActivity.CurrentScore);
        // The countdown goes on until the opponent has answered too.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(quiz).peekNextStartedActivity());

        boolean opponentRight = quiz.Questions.get(6).Answers.get(quiz.oppAnswer - 1).IsCorrect;
        waitFor(500, () -> shadowOf(quiz).peekNextStartedActivity() != null);
        assertEquals(opponentRight, QuizActivity.CurrentOponentScore > 0);
        // The player answered right at once, and the test expects a win whether or not the
        // opponent was right.
        assertEquals(ResultActivity.WINNER, QuizActivity.MatchResult);
    }

    @Test
    public void refusedQuestionSetEndsTheQuiz() throws Exception {
        logIn();
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class, new Intent()
                .putExtra("ITEM", new Cathegory(99, "Nada", "", service.baseUrl() + "Images/historia.png"))).setup().get();
        waitFor(0, () -> quiz.isFinishing());
        assertEquals(Utils.NO_CONNECTION, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheQuizStopsItsTimers() throws Exception {
        // Between rounds: the next question never comes.
        ActivityController<QuizActivity> vsTime = startQuiz(false, 1);
        answer(vsTime.get(), 1, true).performClick();
        waitFor(0, () -> vsTime.get().isDialogShowing);
        // Destroyed while the dialog between rounds shows; 3.5 seconds later it still shows, so no
        // next round followed.
        vsTime.pause().stop().destroy();
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(vsTime.get().isDialogShowing);

        // Before the opponent answers: it never does.
        ActivityController<QuizActivity> vsPlayer = startQuiz(true, 1);
        answer(vsPlayer.get(), 1, true).performClick();
        vsPlayer.pause().stop().destroy();
        // Ten seconds of main-looper time pass and flagAnswer stays at 1, so the opponent's answer
        // never ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, vsPlayer.get().flagAnswer);
    }

    @Test
    public void opponentIdWithNoPlayerIsRetried() throws Exception {
        QuizActivity quiz = startQuiz(false, 1).get();
        service.playerLookups.clear();
        // GetPlayer is private; reflection calls it with an id that has no player, which forces
        // retries.
        Method getPlayer = QuizActivity.class.getDeclaredMethod("GetPlayer", int.class);
        getPlayer.setAccessible(true);
        getPlayer.invoke(quiz, 29999);

        waitFor(0, () -> quiz.txtVersusName.getText().length() > 0);
        List<Integer> asked = new ArrayList<>(service.playerLookups);
        assertEquals(29999, (int) asked.get(0));
        assertTrue(asked.size() > 1);
        // Every retry between the first id and the last one asked for 21000 or more; the final id
        // lies between 1000 and 20999.
        for (int id : asked.subList(1, asked.size() - 1))
            assertTrue(id >= 21000);
        int found = asked.get(asked.size() - 1);
        assertTrue(found >= 1000 && found < 21000);
    }
}
