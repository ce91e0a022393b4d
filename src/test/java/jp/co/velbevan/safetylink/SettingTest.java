/*
 * Drives the Settings screen, opened from the dashboard's side menu, where results travel back by
 * hand through receiveResult. It checks the account shown, the send-location switch saved in
 * Common, the link to the system app settings, the language change that finishes and rebuilds the
 * dashboard, and logout. Logout clears the saved login so that a fresh Login stays put.
 */
package jp.co.velbevan.safetylink;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.velbevan.safetylink.common.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingTest extends AppTestBase {

    /** Opens Settings from the dashboard's side menu; returns its intent as recorded. */
    private static Intent openSetting(Dashbord dash) {
        // Pending work is drained first so that the menu is in place. Row 1 of the menu is
        // Settings.
        drain(dash);
        ListView menu = dash.findViewById(R.id.menulistView);
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
        return shadowOf(dash).getNextStartedActivity();
    }

    @Test
    public void settingsShowSwitchLanguageAndLogout() {
        Dashbord dash = login("u1001", "pass1001");
        Intent toSetting = openSetting(dash);
        Setting setting = Robolectric.buildActivity(Setting.class, toSetting).setup().get();
        assertEquals(server.url, ((TextView) setting.findViewById(R.id.txtServer)).getText().toString());
        assertEquals("u1001", ((TextView) setting.findViewById(R.id.txtUID)).getText().toString());

        ToggleButton sendPos = setting.findViewById(R.id.toggleSenPos);
        // The switch starts off for a new login. One click saves it as on.
        assertFalse(sendPos.isChecked());
        sendPos.performClick();
        assertTrue(Common.shaerdInstance().GetSendLoc());

        setting.findViewById(R.id.btnPush).performClick();
        Intent push = shadowOf(setting).getNextStartedActivity();
        // The notification button opens this app's page in the system settings.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, push.getAction());
        assertEquals("package:jp.co.velbevan.safetylink", push.getDataString());

        // language: Japanese; the dashboard comes back rebuilt in it
        setting.findViewById(R.id.layoutLanguage).performClick();
        // Item 0 is Japanese. Handing the result to the dashboard makes it finish and start a new
        // dashboard in that language.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        setting.finish();
        shadowOf(dash).receiveResult(toSetting, shadowOf(setting).getResultCode(), null);
        assertTrue(dash.isFinishing());
        Dashbord rebuilt = startNext(dash, Dashbord.class);
        // The first dashboard row now begins with the Japanese label for answering.
        assertEquals("安否回答", DashboardTest.rows(rebuilt).get(0).split(" ")[0]);

        // a new settings screen keeps the switch; logout clears the login and closes the dashboard
        toSetting = openSetting(rebuilt);
        setting = Robolectric.buildActivity(Setting.class, toSetting).setup().get();
        // A new Settings screen shows the switch still on and the language as Japanese, both read
        // from saved state.
        assertTrue(((ToggleButton) setting.findViewById(R.id.toggleSenPos)).isChecked());
        assertEquals("日本語", ((TextView) setting.findViewById(R.id.txtLanguage)).getText().toString());
        setting.findViewById(R.id.btnLogout).performClick();
        assertTrue(setting.isFinishing());
        // Logout's result makes the rebuilt dashboard finish.
        shadowOf(rebuilt).receiveResult(toSetting, shadowOf(setting).getResultCode(), null);
        assertTrue(rebuilt.isFinishing());
        // The user ID and the original password are both blanked, so Login has nothing to sign in
        // with.
        assertEquals("", Common.shaerdInstance().GetUserID());
        assertEquals("", Common.shaerdInstance().GetPasswordOrig());
        // the login screen no longer logs in by itself
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        waitUntil(() -> true);
        // Login started no other screen.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }
}
