/*
 * Checks that the font size chosen in settings is applied to a term's definition and to the first
 * view of an article's content. The settings screen is opened before each test against a fresh
 * database, and the preference is set through it. The term and article screens are opened only
 * after that, so they start with the new value.
 */
package bd.mobile;

import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import bd.mobile.helpers.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        App.installDatabase();
        settings = App.open(SettingsActivity.class, App.intent(SettingsActivity.class));
    }

    @After
    public void tearDown() throws Exception {
        StubServer.stop();
    }

    /**
     * Converts sp to pixels with the app's display metrics, so the result can be compared with
     * getTextSize(). For example, at a scaled density of 1, 24 sp is 24 px.
     */
    private static float sp(float size) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
    }

    @Test
    public void fontSizeSetsTheDefinitionAndArticleTextSize() throws Exception {
        StubServer.start();
        ListPreference fontSize = (ListPreference) settings.findPreference("pref_font_size_list");
        fontSize.setValue("24");

        TermActivity term = App.open(TermActivity.class, App.intent(TermActivity.class).putExtra("term_id", 1));
        assertEquals(sp(24), ((TextView) term.findViewById(R.id.termDefinition)).getTextSize(), 0.01);

        ArticleActivity article = App.open(ArticleActivity.class, App.intent(ArticleActivity.class).putExtra("article_id", 1));
        final LinearLayout content = (LinearLayout) article.findViewById(R.id.articleContentLayout);
        // Article content arrives from StubServer, so the test polls until the layout holds more
        // than one child before reading the first one.
        StubServer.waitFor(() -> content.getChildCount() > 1);
        assertEquals(sp(24), ((TextView) content.getChildAt(0)).getTextSize(), 0.01);
    }
}
