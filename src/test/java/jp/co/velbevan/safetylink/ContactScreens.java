package jp.co.velbevan.safetylink;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import jp.co.velbevan.safetylink.common.Common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The way to the user data screens (dashboard side menu "user", then a row of its menu). */
public abstract class ContactScreens extends AppTestBase {

    /** Restarts the stub server on a copy of its seed with one top-level value changed. */
    protected void seed(String key, int value) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), "UTF-8"));
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.put(key, value).toString().getBytes("UTF-8"));
        server.close();
        server = new StubServer("--seed", file.toString());
    }

    /** Logs in, waits for the dashboard's data and opens the user data screen from the side menu. */
    protected Contact openContact(String user, String password) {
        Dashbord dash = login(user, password);
        closeDialog();   // the login screen's notice that the host has no Google Play services
        waitUntil(() -> Common.shaerdInstance().Janpi);
        click((ListView) dash.findViewById(R.id.menulistView), 2);
        Contact contact = startNext(dash, Contact.class);
        waitUntil(() -> contact.getSupportFragmentManager().findFragmentByTag("ContactTop") != null);
        return contact;
    }

    /** Taps a row of the menu that starts JanpiInfo, and starts it as Android would. */
    protected static ActivityController<JanpiInfo> janpiInfo(Contact contact, int row) {
        click((ListView) contact.findViewById(R.id.cntctMainList), row);
        Intent next = shadowOf(contact).getNextStartedActivity();
        assertEquals(JanpiInfo.class.getName(), next.getComponent().getClassName());
        ActivityController<JanpiInfo> info = Robolectric.buildActivity(JanpiInfo.class, next).setup();
        waitUntil(() -> history(info.get()).getChildCount() > 0);
        return info;
    }

    /** The history of JanpiInfo: its title row, then one row an entry. */
    protected static LinearLayout history(JanpiInfo info) {
        return info.findViewById(R.id.JanpiHistoryLayout);
    }

    /** Taps a row of the menu of ContactTop and returns the page it opens. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T page(Contact contact, int row, String tag) {
        click((ListView) contact.findViewById(R.id.cntctMainList), row);
        waitUntil(() -> contact.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (T) contact.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected static void closeDialog() {
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        if (shown != null) {
            shown.dismiss();
        }
    }

    protected static void click(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** Starts the app again: the login screen logs in by itself with what it stored. */
    protected static void relogin() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        startNext(login, Dashbord.class);
    }

    /** Taps the save button of the title bar and returns the dialog that answers it. */
    protected static AlertDialog save(Contact contact) {
        contact.findViewById(R.id.btnUpdate).performClick();
        return waitForDialog();
    }

    protected static boolean marked(View row) {
        return row.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) row.getBackground()).getColor() == 0xFFFF8CE6;
    }

    /** The test mails the stub server has "sent", one JSON object a line. */
    protected List<String> outbox() throws Exception {
        Path file = server.data.toPath().resolve("outbox.jsonl");
        return Files.exists(file) ? Files.readAllLines(file) : List.of();
    }

    /** Taps a row's test-mail button, confirms, and returns the dialog that answers it. */
    protected static AlertDialog testMail(View row) {
        row.findViewById(R.id.btnSendMail).performClick();
        waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return waitForDialog();
    }

    protected JSONObject user(String id) throws Exception {
        return state().getJSONObject("users").getJSONObject(id);
    }
}
