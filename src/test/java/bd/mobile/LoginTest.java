/*
 * Tests the login screen's sign-up, log-in and forgotten-password forms against StubServer, which
 * setUp starts before opening the screen. tap() idles the main looper for a second after each
 * click so the form can slide in, and message() waits until an error box shows and reads its first
 * child's text. Successes are checked through the app user stored in the Helper application and
 * through assertCloses. Failure tests call StubServer.none() after setUp, so the request ends in
 * the connection error message.
 */
package bd.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import bd.mobile.db.FlashcardDeck;
import bd.mobile.db.Term;
import bd.mobile.db.User;
import bd.mobile.helpers.Helper;
import bd.mobile.helpers.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        App.installDatabase();
        StubServer.start();
        // Idling after opening lets the screen finish showing before any button is tapped.
        login = App.open(LoginActivity.class, App.intent(LoginActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        StubServer.stop();
    }

    /** Taps a button, then lets the form slide in. */
    private void tap(int buttonId) {
        login.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void type(int editTextId, String text) {
        ((EditText) login.findViewById(editTextId)).setText(text);
    }

    private String message(final int errorBoxId) throws Exception {
        StubServer.waitFor(() -> login.findViewById(errorBoxId).getVisibility() == View.VISIBLE);
        // The box is a LinearLayout whose first child is the TextView holding the message.
        return ((TextView) ((LinearLayout) login.findViewById(errorBoxId)).getChildAt(0)).getText().toString();
    }

    /** The screen closes a moment after the answer. */
    private void assertCloses() throws Exception {
        StubServer.waitFor(() -> {
            // Idling inside the condition runs any delayed finish each time the condition is
            // polled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return login.isFinishing();
        });
    }

    private User appUser() {
        return ((Helper) RuntimeEnvironment.getApplication()).getAppUser();
    }

    /** Fills in the login form for dana with the password and sends it. */
    private void logInAsDana(String password) {
        tap(R.id.showLoginForm);
        type(R.id.loginEmail, "dana@sampleglossary.example");
        type(R.id.loginPassword, password);
        tap(R.id.loginButton);
    }

    @Test
    public void signUpStoresTheAppUserAndClosesTheScreen() throws Exception {
        tap(R.id.showSignupForm);
        type(R.id.signupEmail, "lee@sampleglossary.example");
        type(R.id.signupPassword, "secret");
        tap(R.id.signupButton);
        // Waits until the stored user counts as the app user, since the sign-up answer arrives
        // asynchronously.
        StubServer.waitFor(() -> appUser().isAppUser());
        assertEquals("lee@sampleglossary.example", appUser().getEmail());
        assertCloses();
    }

    @Test
    public void logInSyncsTheFavouriteTermsAndDecksAndClosesTheScreen() throws Exception {
        logInAsDana("dana123");
        // The log-in sync must bring four favourited terms and one favoured deck before the checks
        // below.
        StubServer.waitFor(() -> new Term(login).getFavoritedTerms().size() == 4 && new FlashcardDeck(login).getFavoredDecks().size() == 1);

        assertEquals(5, appUser().getUser_id());
        FlashcardDeck favourite = new FlashcardDeck(login);
        // The favoured deck is found by its server id, 103, and must be marked favoured locally.
        favourite.loadByServerId(103);
        assertTrue(favourite.isFavored());
        assertCloses();
    }

    @Test
    public void wrongPasswordAndEmptyFieldShowTheirMessagesOnTheForm() throws Exception {
        logInAsDana("wrong");
        String wrongPassword = message(R.id.errorMessageLogin);
        assertTrue(wrongPassword.length() > 0);

        type(R.id.loginPassword, "");
        tap(R.id.loginButton);
        // An empty password is rejected with the not-valid-values message, and no user is stored.
        assertEquals(login.getString(R.string.toast_not_valid_values), message(R.id.errorMessageLogin));
        assertTrue(!appUser().exists());
    }

    @Test
    public void aFailedLogInSaysSo() throws Exception {
        StubServer.none();
        logInAsDana("dana123");
        assertEquals(login.getString(R.string.connection_error_message), message(R.id.errorMessageLogin));
    }

    @Test
    public void forgottenPasswordMovesToItsSecondPhase() throws Exception {
        // The forgotten-password form opens from the options menu, and the one-second idle lets it
        // slide in.
        App.menu(login).performIdentifierAction(R.id.action_forgot_password, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        type(R.id.forgotEmail, "dana@sampleglossary.example");
        tap(R.id.forgotButton);
        // On success, phase two replaces phase one.
        StubServer.waitFor(() -> login.findViewById(R.id.forgotFormPhaseTwo).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.findViewById(R.id.forgotFormPhaseOne).getVisibility());
    }

    @Test
    public void aFailedResetRequestSaysSo() throws Exception {
        StubServer.none();
        App.menu(login).performIdentifierAction(R.id.action_forgot_password, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        type(R.id.forgotEmail, "dana@sampleglossary.example");
        tap(R.id.forgotButton);
        assertEquals(login.getString(R.string.connection_error_message), message(R.id.errorMessageForgot));
    }
}
