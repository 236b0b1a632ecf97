package bd.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import bd.mobile.db.DbHelper;
import bd.mobile.db.FlashcardDeck;
import bd.mobile.db.Term;
import bd.mobile.db.User;
import bd.mobile.helpers.Helper;
import bd.mobile.helpers.StubServer;
import bd.mobile.service.DataService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Test helper: does the host's part, starting the app's activities and services as Android would.
 */
public class App {

    /** Starts the launcher and follows it into MainActivity. */
    public static MainActivity start() throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        StubServer.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return open(MainActivity.class, next[0]);
    }

    /** Stores an app user, as a login does. */
    public static void logIn(int userId, String email) {
        User user = new User(RuntimeEnvironment.getApplication());
        user.setUser_id(userId);
        user.setEmail(email);
        user.setName(email);
        user.setImage("");
        user.setIs_app_user(1);
        user.insert();
    }

    /** Installs the prebuilt database the way SplashActivity does. */
    public static void installDatabase() throws Exception {
        new DbHelper(RuntimeEnvironment.getApplication()).initDb();
    }

    /** A term as the database holds it now. */
    public static Term term(int id) {
        Term term = new Term(RuntimeEnvironment.getApplication());
        term.loadById(id);
        return term;
    }

    /** Stars a term and queues it for upload, as the term screen does. */
    public static void favourite(int termId) {
        Term term = term(termId);
        term.setDtFavorited(Helper.getYmdHisFormat().format(new Date()));
        term.update(true);
    }

    /** Stores a deck of the user's own; uploadToServer 1 queues it for the next sync. */
    public static int ownDeck(String name, int userId, int uploadToServer) {
        FlashcardDeck deck = new FlashcardDeck(RuntimeEnvironment.getApplication());
        deck.setName(name);
        deck.setUser_id(userId);
        deck.setDt_update("2026-12-01 10:00:00");
        deck.setUpload_to_server(uploadToServer);
        return (int) deck.insert();
    }

    public static <T extends Activity> T open(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    public static Intent intent(Class<? extends Activity> activityClass) {
        return new Intent(RuntimeEnvironment.getApplication(), activityClass);
    }

    /** The activity the app started last, checked against the expected class. */
    public static Intent started(Class<? extends Activity> activityClass) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The activity's options menu, built as the action bar builds it. */
    public static Menu menu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** The texts of a list's rows, as its adapter shows them, leaving out rows that hide them (ads). */
    public static List<String> rows(ListView list, int textViewId) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(textViewId);
            if (text.getVisibility() == View.VISIBLE) {
                rows.add(text.getText().toString());
            }
        }
        return rows;
    }

    /** Runs the services the app started. */
    public static void runServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(DataService.class, intent).create().startCommand(0, 1);
        }
    }
}
