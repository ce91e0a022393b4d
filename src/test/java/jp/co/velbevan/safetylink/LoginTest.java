/*
 * Exercises the Login screen: the empty form, input checks, full-width input, the automatic login
 * from a saved account, the notification-permission step, the external pages and the notice shown
 * when push notifications are unavailable. expectDialog and awaitQueuedApiCalls handle the timing.
 * The first waits for a particular dialog message. The second relies on the app's API calls
 * running on AsyncTask's serial executor, so that a task queued afterwards marks the point where
 * they have all run.
 */
package jp.co.velbevan.safetylink;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.util.LocaleHelper;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    @Test
    public void launcherShowsLoginForm() {
        // English is set so that the hint checked below reads "Server URL".
        LocaleHelper.setLocale(RuntimeEnvironment.getApplication(), LocaleHelper.LOCALE_ENGLISH);
        Login login = Robolectric.buildActivity(Login.class).setup().get();

        // With no saved login, Login opens no other screen.
        assertNull(shadowOf(login).getNextStartedActivity());
        for (int id : new int[]{R.id.txtServer, R.id.txtUserID, R.id.txtPassword, R.id.btnLogin}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
        assertEquals("Server URL", ((EditText) login.findViewById(R.id.txtServer)).getHint().toString());
    }

    /** The message of the dialog on screen once it reads as expected (the Play services one shows first). */
    static void expectDialog(String message) {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    /** API calls run one after another: once this one has run, any login of a resume has answered. */
    private static void awaitQueuedApiCalls() {
        // SERIAL_EXECUTOR runs tasks one at a time in the order they were queued. When this task
        // has set the flag, every API call queued before it has finished.
        AtomicBoolean after = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> after.set(true));
        waitUntil(after::get);
        // Idling the main looper then delivers those calls' results to the UI.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void submit(Login login, String srv, String user, String pass) {
        type(login, R.id.txtServer, srv);
        type(login, R.id.txtUserID, user);
        type(login, R.id.txtPassword, pass);
        login.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void loginErrorsThenFullWidthLoginAndReturn() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        submit(login, "", "u1001", "pass1001");
        expectDialog("Server URL is not entered.");
        // A full-width space counts as an empty user ID.
        submit(login, server.url, "　", "pass1001");
        expectDialog("User ID is not entered.");
        submit(login, server.url, "u1001", "");
        expectDialog("Password is not entered.");
        submit(login, server.url, "u1001", "wrong");
        expectDialog("The user ID or password is incorrect.");
        assertNull(shadowOf(login).getNextStartedActivity());

        // full-width server and user ID, as a Japanese keyboard types them
        StringBuilder wide = new StringBuilder();
        for (char ch : (server.url + "|u1001").toCharArray()) {
            // Adding 0xFEE0 moves each printable ASCII character to its full-width form, so 'u'
            // (0x75) becomes U+FF55 and '|' (0x7C) becomes U+FF5C.
            wide.append((char) (ch + 0xFEE0));
        }
        // The full-width bar is the separator, giving the full-width URL and user ID.
        String[] parts = wide.toString().split("\uFF5C");
        submit(login, parts[0], parts[1], "pass1001");
        // The notification permission is granted up front. The wait below ends when either the
        // next screen starts or a permission is requested.
        shadowOf(login).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null
                || shadowOf(login).getLastRequestedPermission() != null);
        // The saved values are plain ASCII, so Login converts full-width input before saving it.
        assertEquals(server.url, Common.shaerdInstance().GetServer());
        assertEquals("u1001", Common.shaerdInstance().GetUserID());

        // back to the app later: the saved login is shown and logs in again by itself
        Login back = Robolectric.buildActivity(Login.class).setup().get();
        // A new Login fills in the saved password and logs in without any click, which leads to
        // the dashboard.
        assertEquals("pass1001", ((EditText) back.findViewById(R.id.txtPassword)).getText().toString());
        waitUntil(() -> shadowOf(back).peekNextStartedActivity() != null);
        assertEquals(Dashbord.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationQuestionLeadsToOneDashboard() {
        // The controller is kept so that the test can pause and resume Login around the permission
        // answer.
        ActivityController<Login> screen = Robolectric.buildActivity(Login.class).setup();
        Login login = screen.get();
        submit(login, server.url, "u1001", "pass1001");
        waitUntil(() -> shadowOf(login).getLastRequestedPermission() != null);
        // as Android does it: the system's dialog pauses Login, the answer comes, Login resumes
        screen.pause();
        shadowOf(login).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        login.onRequestPermissionsResult(shadowOf(login).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        screen.resume();
        // After the resume, any login the resume started must have answered before the started
        // screens are counted.
        awaitQueuedApiCalls();
        int dashboards = 0;
        // Every started intent is drained. Exactly one dashboard means the permission answer and
        // the resume do not both open it.
        for (Intent next; (next = shadowOf(login).getNextStartedActivity()) != null; ) {
            dashboards += new ComponentName(login, Dashbord.class).equals(next.getComponent()) ? 1 : 0;
        }
        assertEquals(1, dashboards);
    }

    @Test
    public void forgotPasswordAndHelpOpenPages() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.txtServer, server.url);
        login.findViewById(R.id.btnforgetpass).performClick();
        Intent forgot = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, forgot.getAction());
        // Only the server field is filled in. The forgotten-password page is that URL with
        // "/remind" appended.
        assertEquals(server.url + "/remind", forgot.getDataString());
        login.findViewById(R.id.btnHelp).performClick();
        Intent help = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(login.getString(R.string.help_url), help.getDataString());
    }

    @Test
    public void unsupportedDeviceNoticeStaysUntilClosed() throws Exception {
        // the device has the Play Store, and Play services is being installed: not usable now
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo store = new PackageInfo();
        // An installed Play Store package plus an open install session for Play services makes
        // Play services unusable at this moment.
        store.packageName = "com.android.vending";
        shadowOf(pm).installPackage(store);
        PackageInstaller.SessionParams update = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        update.setAppPackageName("com.google.android.gms");
        pm.getPackageInstaller().createSession(update);
        // A saved login would normally make Login sign in by itself.
        Common.shaerdInstance().SetServer(server.url);   // a saved login
        Common.shaerdInstance().SetUserID("u1001");
        Common.shaerdInstance().SetPassword("pass1001");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertFalse(login.isFinishing());
        expectDialog("\nこの端末はプッシュ通知に対応していません。\n");
        awaitQueuedApiCalls();
        // An empty UUID shows that no login ran while the notice was up.
        assertEquals("", Common.shaerdInstance().GetUUID());   // no login ran under the notice
        // Only the notice's positive button finishes Login.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(login::isFinishing);
    }
}
