package jp.co.velbevan.safetylink;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the answer job tests: the answer list, its rows, and opening a message. */
public abstract class AnswerSteps extends AppTestBase {

    /** Each test gets a new files dir, but FileProvider keeps the paths it read first (per JVM). */
    @Before
    public void forgetFileProviderPaths() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The side menu's first entry (answers) opens the answer list. */
    protected static AnswerList openList(Dashbord dash) {
        drain(dash);
        ((ListView) dash.findViewById(R.id.menulistView)).performItemClick(null, 0, 0);
        return startNext(dash, AnswerList.class);
    }

    /** Lays the list out as the screen would draw it and returns its rows. */
    protected static List<View> rows(ListView list) {
        shadowOf(list).populateItems();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Row position of the message with this title once the list has loaded it. */
    protected static int find(ListView list, String title) {
        waitUntil(() -> rows(list).stream().anyMatch(r -> title.equals(text(r, R.id.lblTitle))));
        List<View> rows = rows(list);
        for (int i = 0; ; i++) {
            if (title.equals(text(rows.get(i), R.id.lblTitle))) {
                return i;
            }
        }
    }

    /** Taps a row and starts the screen that the tap asks for once its request has answered. */
    protected static <T extends Activity> T tap(Activity from, ListView list, int position, Class<T> type) {
        drain(from);
        list.performItemClick(list.getChildAt(position), position, position);
        return next(from, type);
    }

    /** Clicks a view and starts the screen that the click asks for once its request has answered. */
    protected static <T extends Activity> T click(Activity from, View view, Class<T> type) {
        drain(from);
        view.performClick();
        return next(from, type);
    }

    /** The next intent the app starts (another app's screen), once its request has answered. */
    protected static Intent started(Activity from) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return startNext(from, type);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static boolean shown(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
