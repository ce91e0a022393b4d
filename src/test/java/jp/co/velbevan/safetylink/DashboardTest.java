/*
 * Checks the dashboard after login by flattening each list row into the texts a user reads. A
 * plain user gets the answer and user data buttons, the latest message with family answers, and
 * the JANPI block. Each side-menu row is checked to start the right activity or open the right
 * URL. The answer button opens Answer for message 101. A manager gets the manager buttons first.
 */
package jp.co.velbevan.safetylink;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.velbevan.safetylink.model.AnswerListData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends AppTestBase {

    /** The dashboard list once the server's reply has filled it. */
    static ListView list(Dashbord dash) {
        // The adapter is set only once the server's reply has been handled, so the wait keeps rows
        // from reading an empty list.
        ListView list = dash.findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter() != null);
        return list;
    }

    /** The texts of each row of the dashboard list, as the user reads them. */
    static List<String> rows(Dashbord dash) {
        ListView list = list(dash);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder sb = new StringBuilder();
            // Builds each row's view fresh from the adapter and collects its texts.
            texts(list.getAdapter().getView(i, null, list), sb);
            out.add(sb.toString().trim());
        }
        return out;
    }

    /**
     * Walks the view tree depth-first, appending each TextView's text and a space, so buttons
     * (TextView subclasses) add their labels too; the trailing space is trimmed by rows.
     */
    private static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append(' ');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    @Test
    public void plainUserSeesOwnAndFamilyAnswersJanpiMenuAndAnswers() {
        Dashbord dash = login("u1001", "pass1001");
        assertEquals(Arrays.asList(
                "Safety answers Answer safety messages and see past answers",
                "User data Change your contact details",
                "Latest safety message", "Title 【地震】安否確認", "Sent at 2025/03/10 09:00",
                "Your answer Not answered", "安否 一郎 Answered", "安否 二葉 Not answered", "Open",
                "JANPI / Twitter registration", "Registered status I am safe、I am at home",
                "Comment 家族全員無事です", "Registered at 2025/03/08 15:10", "Open"), rows(dash));

        // every side-menu row opens its screen or page
        ListView menu = dash.findViewById(R.id.menulistView);
        // The first three entries are activity class names and the rest are URLs, matched by the i
        // < 3 test below.
        String[] opens = {AnswerList.class.getName(), Setting.class.getName(), Contact.class.getName(),
                dash.getString(R.string.help_url), server.url, "https://google.org/personfinder/japan"};
        for (int i = 0; i < opens.length; i++) {
            menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            // getNextStartedActivity removes the intent it returns, so each loop turn sees only
            // the activity started by its own tap.
            Intent next = shadowOf(dash).getNextStartedActivity();
            assertEquals(opens[i], i < 3 ? next.getComponent().getClassName() : next.getDataString());
        }

        // the answer button of the current message opens Answer for it
        drain(dash);
        ListView list = list(dash);
        // Row 8 is the "Open" row under the latest message, counting from 0: two buttons, the
        // heading, title, time, own answer, two family answers, then Open.
        View button = list.getAdapter().getView(8, null, list);
        button.findViewById(R.id.button).performClick();
        waitUntil(() -> shadowOf(dash).peekNextStartedActivity() != null);
        Answer answer = startNext(dash, Answer.class);
        // The Answer screen receives the message as a serialized extra whose id matches the seeded
        // message.
        assertEquals(101, (int) ((AnswerListData) answer.getIntent().getSerializableExtra("listItem")).MessageID);
        assertEquals("【地震】安否確認", ((TextView) answer.findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void managerSeesManagerButtons() {
        Dashbord dash = login("admin", "admin1234");
        List<String> r = rows(dash);
        String[] titles = {"Safety answers", "User management", "Safety messages", "Safety results",
                "Bulletin board", "System settings", "Latest safety message"};
        for (int i = 0; i < titles.length; i++) {
            // The row text is the failure message, so a wrong order shows which row was found.
            assertTrue(r.get(i), r.get(i).startsWith(titles[i]));
        }
        // The JANPI block still closes the list for a manager, one row before the last.
        assertEquals("JANPI / Twitter registration", r.get(r.size() - 2));
    }
}
