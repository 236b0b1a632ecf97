/*
 * Tests small rules in Helper and the models: joining and truncating strings, the MLA citation
 * link, the one-day freshness of saved home content, and replacing a guest picture with a numbered
 * thumbnail. The tests other than the string test install the database first.
 */
package bd.mobile.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bd.mobile.App;
import bd.mobile.db.Settings;
import bd.mobile.db.Term;
import bd.mobile.db.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

    @Test
    public void implodeSkipsBlankPartsAndTruncateCutsLongValues() {
        // A part made only of spaces is skipped, so "12", " ", "34" joins to "12,34", and no parts
        // at all give an empty result.
        assertEquals("12,34", Helper.implode(",", "12", " ", "34"));
        assertEquals("", Helper.implode(","));
        Helper helper = new Helper();
        // A value longer than the limit is cut to that many characters plus two dots, so "abcdef"
        // with 3 gives "abc..".
        assertEquals("abc..", helper.truncate("abcdef", 3));
        // Spaces count toward the length, so " ab " fits a limit of 4 and is returned as is.
        assertEquals(" ab ", helper.truncate(" ab ", 4));
        // The four-character "ab  " over a limit of 3 comes back whole, so its trailing blanks do
        // not make it too long.
        assertEquals("ab  ", helper.truncate("ab  ", 3));
    }

    @Test
    public void theMlaCitationLinksTheTermsPage() throws Exception {
        App.installDatabase();
        Term term = App.term(1);
        assertTrue(new Citation(term).format(Citation.Format.MLA).endsWith(" <http://www.sampleglossary.example/definition/" + term.getPath() + ".html>."));
    }

    @Test
    public void homeContentCountsAsFreshForOneDay() throws Exception {
        App.installDatabase();
        Settings settings = new Settings(RuntimeEnvironment.getApplication());
        settings.load();
        // A fresh database holds no saved home content, so nothing counts as fresh yet.
        assertFalse(settings.homeContentWasSavedWithinPastDay());
        settings.setLastHomeContent("{}");
        settings.updateHomeContent();
        settings.load();
        assertTrue(settings.homeContentWasSavedWithinPastDay());
        // A save time one day and one second ago falls outside the window.
        settings.setDtUpdated(Helper.getYmdHisFormat().format(new Date(System.currentTimeMillis() - 86400000L - 1000)));
        assertFalse(settings.homeContentWasSavedWithinPastDay());
    }

    @Test
    public void aGuestPictureIsReplacedByAThumbnail() throws Exception {
        App.installDatabase();
        User user = new User(RuntimeEnvironment.getApplication());
        user.setUser_id(20);
        user.setEmail("lee@sampleglossary.example");
        user.setName("lee");
        user.setImage("http://127.0.0.1/guest.png");
        user.insert();
        user.loadByUserId(20);
        // The stored image must be the thumbnail base URL followed by a number from 10 to 99 and
        // ".jpg".
        assertTrue(user.getImage().matches("\\Q" + Helper.getThumbnailBaseUrl() + "\\E[1-9][0-9]\\.jpg"));
    }
}
