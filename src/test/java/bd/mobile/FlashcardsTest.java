/*
 * Exercises the flashcard study and quiz screens under Robolectric on the installed database, with
 * StubServer prepared and stopped around each test. Tests use trending deck 1, which has five
 * cards, or a fresh deck built by quiz(). Pages are reached through the pager adapter's
 * instantiateItem, and option views are matched by their text. Pager moves and scoring run on the
 * main looper, so each tap is followed by an idle before the screen is read. Countdowns are
 * shortened by writing the fragment's TIME_LEFT field through reflection, so a time-out can be
 * awaited within a test.
 */
package bd.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import bd.mobile.db.Flashcard;
import bd.mobile.helpers.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlashcardsTest {

    @Before
    public void setUp() throws Exception {
        StubServer.none();
        App.installDatabase();
    }

    private static View page(ViewPager pager, int position) {
        // instantiateItem returns the fragment the adapter holds for that position; its view is
        // what the pager shows there.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @After
    public void tearDown() throws Exception {
        StubServer.stop();
    }

    /** Opens the quiz on a new deck with a card for each answer, its question the longer side. */
    private static FlashcardQuizActivity quiz(String... answers) {
        // A fresh deck holds only these cards, so each question's answer comes from the answers
        // given.
        int deckId = App.ownDeck("Words", 5, 0);
        for (String answer : answers) {
            Flashcard card = new Flashcard(RuntimeEnvironment.getApplication());
            card.setDeck_id(deckId);
            card.setFront("A word for " + answer);
            card.setBack(answer);
            card.insert();
        }
        // The deck is passed in the deck_id extra, the same key used below for trending deck 1.
        return App.open(FlashcardQuizActivity.class, App.intent(FlashcardQuizActivity.class).putExtra("deck_id", deckId));
    }

    private static Fragment question(FlashcardQuizActivity quiz, int position) {
        ViewPager pager = (ViewPager) quiz.findViewById(R.id.flashcardsQuizPager);
        return (Fragment) pager.getAdapter().instantiateItem(pager, position);
    }

    /** The option views of a question that show the text. */
    private static List<TextView> options(Fragment question, String text) {
        List<TextView> views = new ArrayList<>();
        for (int option : new int[] { R.id.quizOptionOne, R.id.quizOptionTwo, R.id.quizOptionThree, R.id.quizOptionFour }) {
            TextView view = (TextView) question.getView().findViewById(option);
            // Compares by content, so when two cards share an answer, both option views reading it
            // are returned.
            if (view.getText().toString().equals(text)) {
                views.add(view);
            }
        }
        return views;
    }

    /** Shortens a question's countdown, so that a time-out comes after a second. */
    private static void timeLeft(Fragment question, int seconds) throws Exception {
        // getDeclaredField looks only at the fragment's own runtime class, and setAccessible is
        // needed to write the field if it is private.
        Field timeLeft = question.getClass().getDeclaredField("TIME_LEFT");
        timeLeft.setAccessible(true);
        timeLeft.setInt(question, seconds);
    }

    @Test
    public void studyCountsWrapsRoundFlipsAndZoomsLongSides() {
        // The first trending deck, five cards; its third card has a long back.
        FlashcardStudyActivity study = App.open(FlashcardStudyActivity.class, App.intent(FlashcardStudyActivity.class).putExtra("deck_id", 1));
        ViewPager pager = (ViewPager) study.findViewById(R.id.flashcardsStudyPager);
        View next = study.findViewById(R.id.nextFlashcard);
        View prev = study.findViewById(R.id.prevFlashcard);
        // The first card shows 1/5, and the back button reads LAST because going back from it
        // wraps to the end.
        assertEquals("1/5", text(study.getWindow().getDecorView(), R.id.counterContent));
        assertEquals("LAST", text(study.getWindow().getDecorView(), R.id.prevFlashcard));

        next.performClick();
        assertEquals("2/5", text(study.getWindow().getDecorView(), R.id.counterContent));
        prev.performClick();
        assertEquals("1/5", text(study.getWindow().getDecorView(), R.id.counterContent));
        // Back from card 1 wraps to card 5, so the counter reads 5/5 and the next button reads
        // FIRST, since next from there wraps to card 1.
        prev.performClick();
        assertEquals("5/5", text(study.getWindow().getDecorView(), R.id.counterContent));
        assertEquals("FIRST", text(study.getWindow().getDecorView(), R.id.nextFlashcard));
        next.performClick();
        assertEquals("1/5", text(study.getWindow().getDecorView(), R.id.counterContent));

        View card = page(pager, 0);
        // Tapping the front flips the card: the back becomes visible and the front is removed from
        // layout.
        card.findViewById(R.id.frontCard).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.backCard).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.frontCard).getVisibility());

        pager.setCurrentItem(2);
        // Idling lets the pager settle on page 2 so its fragment has a view before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        View longCard = page(pager, 2);
        longCard.findViewById(R.id.zoomContentBack).performClick();
        // The zoom button opens an AlertDialog whose message must match the full back text.
        View dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(text(longCard, R.id.backContent), text(dialog, R.id.dialogMessage));
    }

    @Test
    public void quizScoresRightAndWrongChoicesAndRetriesFromTheStart() {
        FlashcardQuizActivity quiz = App.open(FlashcardQuizActivity.class, App.intent(FlashcardQuizActivity.class).putExtra("deck_id", 1));
        ViewPager pager = (ViewPager) quiz.findViewById(R.id.flashcardsQuizPager);
        int[] options = { R.id.quizOptionOne, R.id.quizOptionTwo, R.id.quizOptionThree, R.id.quizOptionFour };

        // Right on the first three questions, wrong on the last two.
        for (int position = 0; position < 5; position++) {
            assertEquals(position, pager.getCurrentItem());
            // Taken through the adapter for each position, while the assert above checks that the
            // pager itself has advanced to it.
            Fragment question = (Fragment) pager.getAdapter().instantiateItem(pager, position);
            String answer = question.getArguments().getString("answer");
            List<String> texts = new ArrayList<>();
            View right = null;
            View wrong = null;
            for (int option : options) {
                View view = question.getView().findViewById(option);
                texts.add(text(question.getView(), option));
                // right is the option whose text equals the answer; wrong ends up as the last
                // option that does not.
                if (text(question.getView(), option).equals(answer)) {
                    right = view;
                } else {
                    wrong = view;
                }
            }
            assertTrue(texts.contains(answer));
            assertTrue(!question.getArguments().getStringArrayList("wrong_options").contains(answer));
            // Four distinct texts means no wrong option repeats the answer or another wrong
            // option.
            assertEquals(4, new java.util.HashSet<>(texts).size());
            (position < 3 ? right : wrong).performClick();
            // The 300 ms idle lets the quiz move to the next page, which the loop's first assert
            // checks on the next round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.flashcardQuizResult).getVisibility());
        // Three of five questions are right, so the score is 3 / 5 = 60.0%.
        assertEquals("60.0%", text(quiz.getWindow().getDecorView(), R.id.flashcardQuizPercent));

        quiz.findViewById(R.id.retryQuiz).performClick();
        // Retry hides the result and shows the pager again, back on question 0.
        assertEquals(View.GONE, quiz.findViewById(R.id.flashcardQuizResult).getVisibility());
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void aTapAfterTheTimeOutIsNotCountedAgain() throws Exception {
        FlashcardQuizActivity quiz = quiz("Sales");
        Fragment question = question(quiz, 0);
        // A one-second countdown lets the time-out come within the wait below.
        timeLeft(question, 1);
        StubServer.waitFor(() -> text(question.getView(), R.id.quizTime).equals("00"));
        // The idle lets the time-out's result be shown; with one question unanswered, the score is
        // 0 / 1 = 0.0%.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("0.0%", text(quiz.getWindow().getDecorView(), R.id.flashcardQuizPercent));

        // A tap on the right option after the time-out leaves the score at 0.0%.
        options(question, "Sales").get(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("0.0%", text(quiz.getWindow().getDecorView(), R.id.flashcardQuizPercent));
    }

    @Test
    public void anOptionThatReadsAsTheAnswerIsRight() {
        // Both cards have the answer "Sales", so each question shows it twice.
        FlashcardQuizActivity quiz = quiz("Sales", "Sales");
        for (int position = 0; position < 2; position++) {
            Fragment question = question(quiz, position);
            String answer = question.getArguments().getString("answer");
            // Both views reading the answer come back: this card's own and the other card's.
            for (TextView view : options(question, answer)) {
                // The other card's "Sales", a string of its own
                if (view.getText() != answer) {
                    view.performClick();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        // Both questions are scored right, so 2 / 2 gives 100.0%.
        assertEquals("100.0%", text(quiz.getWindow().getDecorView(), R.id.flashcardQuizPercent));
    }

    @Test
    public void aQuestionSwipedAwayAndBackCountsDownOnce() throws Exception {
        FlashcardQuizActivity quiz = App.open(FlashcardQuizActivity.class, App.intent(FlashcardQuizActivity.class).putExtra("deck_id", 1));
        ViewPager pager = (ViewPager) quiz.findViewById(R.id.flashcardsQuizPager);
        Fragment question = question(quiz, 0);
        // Swiping away and back gives the fragment a second chance to start its countdown.
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        // Set after the swipe back, so that any countdown running by then counts from one second.
        timeLeft(question, 1);
        StubServer.waitFor(() -> text(question.getView(), R.id.quizTime).equals("00"));
        // A second countdown would tick on past zero within a second.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00", text(question.getView(), R.id.quizTime));
    }
}
