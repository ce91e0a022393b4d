/*
 * Drives the safety-report screen JanpiReg end to end against the server state read back through
 * state(). The helper start() opens the screen as though a message had just been answered. The
 * tests then choose statuses, a comment and form values, and press a button. They check the dialog
 * shown, the result code, and what the server recorded under the user's key. One test follows the
 * report into JanpiInfo's history list. The other checks that client-side and server-side
 * validation failures add no history entry.
 */
package jp.co.velbevan.safetylink;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.velbevan.safetylink.model.AnswerRegData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JanpiRegTest extends ContactScreens {

    /** JanpiReg as AnswerReg starts it after answering message 104 (external link 3: both ways). */
    private JanpiReg start() {
        // The user is logged in first, because the screen works from that session.
        login("u1001", "pass1001");
        AnswerRegData answered = new AnswerRegData();
        answered.MessageID = 104;
        // The USE_TYPE of 3 that the server stores for the report comes from this Ext_link value.
        answered.Ext_link = 3;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JanpiReg.class).putExtra("data", answered);
        JanpiReg reg = Robolectric.buildActivity(JanpiReg.class, intent).setup().get();
        // The form rows are filled in asynchronously. Waiting for JanpiLayout to gain children
        // makes sure the fields exist before the tests reach into them by index.
        waitUntil(() -> ((LinearLayout) reg.findViewById(R.id.JanpiLayout)).getChildCount() > 0);
        closeDialog();
        return reg;
    }

    @Test
    public void reportPostedAndListedInTheHistory() throws Exception {
        JanpiReg reg = start();
        assertEquals("Register your safety status with JANPI / Twitter",
                ((TextView) reg.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("I am in a shelter", ((TextView) reg.findViewById(R.id.txtAns4)).getText().toString());
        reg.findViewById(R.id.btnReg).performClick();
        // Pressing Register with no status chosen stops at this dialog, and nothing is sent.
        assertEquals("Please select at least one status.", shadowOf(waitForDialog()).getMessage().toString());

        closeDialog();
        // Answers 1 and 4 set SAFETY and SHELTER, which is why the stored flags read "1001".
        reg.findViewById(R.id.txtAns1).performClick();
        reg.findViewById(R.id.txtAns4).performClick();
        reg.findViewById(R.id.txtTwitter).performClick();
        type(reg, R.id.editComment, "第一小学校にいます");
        LinearLayout form = reg.findViewById(R.id.JanpiLayout);
        ((EditText) form.getChildAt(7).findViewById(R.id.editText)).setText("港区");
        reg.findViewById(R.id.btnUpdate).performClick();
        // The screen finishes by itself once the post succeeds, and it reports RESULT_OK.
        waitUntil(reg::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());

        // The server keeps reports per "login|0" key, and index 0 of the history is the report
        // just made.
        JSONObject j = state().getJSONObject("janpi").getJSONObject("u1001|0");
        JSONObject entry = j.getJSONArray("history").getJSONObject(0);
        assertEquals(104, entry.getInt("REPORT_ID"));
        assertEquals(3, entry.getInt("USE_TYPE"));
        assertEquals("1001", "" + entry.getInt("SAFETY") + entry.getInt("HOME") + entry.getInt("DAMAGE") + entry.getInt("SHELTER"));
        assertEquals("第一小学校にいます", entry.getString("COMMENT"));
        assertEquals("港区", j.getJSONObject("info").getString("CITY"));

        JanpiInfo info = Robolectric.buildActivity(JanpiInfo.class).setup().get();
        // The history list is expected to grow to three children. Child 1's title is expected to
        // be the new report's INSERT_DATETIME.
        waitUntil(() -> history(info).getChildCount() == 3);
        assertEquals(entry.getString("INSERT_DATETIME"),
                ((TextView) history(info).getChildAt(1).findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void noTargetAndAServerFieldErrorAreShown() throws Exception {
        JanpiReg reg = start();
        // Answer 2 is chosen, but clicking JANPI toggles that target off, so no destination is
        // left and the client shows the target dialog.
        reg.findViewById(R.id.txtAns2).performClick();
        reg.findViewById(R.id.txtJanpi).performClick();
        reg.findViewById(R.id.btnReg).performClick();
        assertEquals("Please select where to register (JANPI or Twitter).", shadowOf(waitForDialog()).getMessage().toString());

        closeDialog();
        // A second click turns JANPI back on, so this submit reaches the server.
        reg.findViewById(R.id.txtJanpi).performClick();
        LinearLayout form = reg.findViewById(R.id.JanpiLayout);
        ((EditText) form.getChildAt(7).findViewById(R.id.editText)).setText("");
        reg.findViewById(R.id.btnReg).performClick();
        // The server's field error is shown as it was sent, in Japanese, even though the screen
        // text is English.
        assertEquals("市区町村を入力してください", shadowOf(waitForDialog()).getMessage().toString());
        // Only the city row (child 7) is marked as faulty; child 1 stays unmarked.
        assertTrue(marked(form.getChildAt(7)));
        assertFalse(marked(form.getChildAt(1)));
        // The history still holds its single earlier entry, so neither rejected submit stored
        // anything.
        assertEquals(1, state().getJSONObject("janpi").getJSONObject("u1001|0").getJSONArray("history").length());
    }
}
