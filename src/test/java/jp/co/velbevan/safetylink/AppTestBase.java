package jp.co.velbevan.safetylink;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.util.LocaleHelper;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the job tests: a fresh stub server and fresh app state per test, English unless a
 * test chooses otherwise, and the host's part (starting the activities that the app asks for).
 */
public abstract class AppTestBase {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        LocaleHelper.setLocale(RuntimeEnvironment.getApplication(), LocaleHelper.LOCALE_ENGLISH);
        LocaleHelper.setAppLang(RuntimeEnvironment.getApplication());
        server = new StubServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Runs the main looper until the condition holds (network replies arrive from AsyncTasks). */
    protected static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts, as Android would, the activity that the given one asked for last. */
    protected static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        if (!type.getName().equals(next.getComponent().getClassName())) {
            fail("started " + next.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, next).setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The dialog on screen, once one shows. */
    protected static AlertDialog waitForDialog() {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Logs in through the login screen as a user would and returns the dashboard it opens. */
    protected Dashbord login(String user, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.txtServer, server.url);
        type(login, R.id.txtUserID, user);
        type(login, R.id.txtPassword, password);
        login.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null
                || shadowOf(login).getLastRequestedPermission() != null);
        if (shadowOf(login).getLastRequestedPermission() != null) {
            // the user allows notifications in the system's permission dialog
            shadowOf(login).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            login.onRequestPermissionsResult(shadowOf(login).getLastRequestedPermission().requestCode,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        Dashbord dash = startNext(login, Dashbord.class);
        drain(login);   // the system's permission screen, answered above
        return dash;
    }

    /**
     * Forgets the activities started so far: Robolectric keeps one queue of started intents for
     * all activities, so earlier ones are dropped before an action whose result is awaited.
     */
    protected static void drain(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /** What the stub server holds now. */
    protected JSONObject state() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(server.data, "state.json").toPath()), "UTF-8"));
    }
}
