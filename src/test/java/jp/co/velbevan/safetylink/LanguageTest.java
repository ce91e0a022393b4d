/*
 * Walks through the first-start language choice on a device with no language saved. The test hands
 * each result back by hand through the activity chain Login, StartActivity and LocaleActivity,
 * because Robolectric does not deliver activity results on its own. It then checks that the choice
 * is saved and that Login is relabelled. Each case gives the list index to pick, the expected
 * login button text and the expected language label.
 */
package jp.co.velbevan.safetylink;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.velbevan.safetylink.util.LocaleHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest extends AppTestBase {

    /** First start (no language saved): Login -> StartActivity -> LocaleActivity, choice applied. */
    @Test
    public void firstStartChoosesLanguage() {
        // Index 0 picks Japanese and index 1 picks English. Each case gives the list position, the
        // login button text and the language label it should produce.
        String[][] cases = {{"0", "ログイン", "日本語"}, {"1", "Log in", "English"}};
        for (String[] c : cases) {
            // Resetting to LOCALE_UNKNOWN before each case is what makes Login send the user to
            // StartActivity.
            LocaleHelper.setLocale(RuntimeEnvironment.getApplication(), LocaleHelper.LOCALE_UNKNOWN);
            Login login = Robolectric.buildActivity(Login.class).setup().get();
            Intent toStart = shadowOf(login).getNextStartedActivity();
            StartActivity start = Robolectric.buildActivity(StartActivity.class, toStart).setup().get();
            start.findViewById(R.id.locale_button).performClick();
            Intent toLocale = shadowOf(start).getNextStartedActivity();
            LocaleActivity locale = Robolectric.buildActivity(LocaleActivity.class, toLocale).setup().get();

            locale.findViewById(R.id.layoutLanguage).performClick();
            AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
            // The chosen list item is shown on the screen straight away. It is saved only when
            // Update is pressed.
            shadowOf(list).clickOnItem(Integer.parseInt(c[0]));
            assertEquals(c[2], ((TextView) locale.findViewById(R.id.txtLanguage)).getText().toString());
            locale.findViewById(R.id.btnUpdate).performClick();
            assertTrue(locale.isFinishing());

            // Each result is passed back up the chain, and StartActivity finishes once it has
            // LocaleActivity's result.
            shadowOf(start).receiveResult(toLocale, shadowOf(locale).getResultCode(), null);
            assertTrue(start.isFinishing());
            shadowOf(login).receiveResult(toStart, shadowOf(start).getResultCode(), null);

            // The saved locale equals the list index chosen.
            assertEquals(Integer.parseInt(c[0]), LocaleHelper.getLocale(RuntimeEnvironment.getApplication()));
            assertEquals(c[1], ((Button) login.findViewById(R.id.btnLogin)).getText().toString());
            // A fresh Login also shows the chosen language, so the choice is saved, not only
            // applied to the live screen.
            Login again = Robolectric.buildActivity(Login.class).setup().get();
            assertEquals(c[1], ((Button) again.findViewById(R.id.btnLogin)).getText().toString());
        }
    }
}
