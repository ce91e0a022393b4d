/*
 * Checks the JANPI details form: loading it from the server, showing a missing-surname error, and
 * saving edited city, prefecture and sex while the phone row stays hidden. It then opens a history
 * entry. Further cases cover the menu when the family option is off, and a save attempted after
 * the details failed to load.
 */
package jp.co.velbevan.safetylink;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.velbevan.safetylink.common.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JanpiInfoTest extends ContactScreens {

    // rows of JanpiLayout: 0 title, 1 sei, 2 mei, 3 sei kana, 4 mei kana, 5 tel, 6 prefecture,
    // 7 city, 8 sex, 9 age, 10 mail
    private static String text(LinearLayout form, int row, int id) {
        // Text of the view with the given id in a given row of the form.
        return ((TextView) form.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void detailsLoadedEditedSavedAndHistoryOpensAnEntry() throws Exception {
        JanpiInfo info = janpiInfo(openContact("u1001", "pass1001"), 4).get();
        LinearLayout form = info.findViewById(R.id.JanpiLayout);
        assertEquals(11, form.getChildCount());
        assertEquals("安否", text(form, 1, R.id.editText));
        assertEquals("ハナコ", text(form, 4, R.id.editText));
        // The phone row is hidden, yet its stored value is still sent back on save.
        assertEquals(View.GONE, form.getChildAt(5).getVisibility());
        assertEquals("Tokyo", text(form, 6, R.id.txtValue));
        assertEquals("千代田区", text(form, 7, R.id.editText));
        assertEquals("Female", text(form, 8, R.id.txtValue));
        assertEquals("34", text(form, 9, R.id.editText));

        ((EditText) form.getChildAt(1).findViewById(R.id.editText)).setText("");
        info.findViewById(R.id.btnReg).performClick();
        assertEquals("姓を入力してください", shadowOf(waitForDialog()).getMessage().toString());
        // The empty surname row is marked along with the error message.
        assertTrue(marked(form.getChildAt(1)));

        closeDialog();
        ((EditText) form.getChildAt(1).findViewById(R.id.editText)).setText("安否");
        ((EditText) form.getChildAt(7).findViewById(R.id.editText)).setText("港区");
        form.getChildAt(6).findViewById(R.id.btnAddress).performClick();
        // Prefecture item 14 is saved as PREFECTURE_ID 14.
        shadowOf(waitForDialog()).clickOnItem(14);
        form.getChildAt(8).findViewById(R.id.btnAddress).performClick();
        shadowOf(waitForDialog()).clickOnItem(1);
        // Sex item 1 shows as Male and is saved as SEX 1.
        assertEquals("Male", text(form, 8, R.id.txtValue));
        info.findViewById(R.id.btnUpdate).performClick();
        assertEquals("\n災害伝言の登録情報を更新しました\n", shadowOf(waitForDialog()).getMessage().toString());
        // A successful save clears the earlier error mark.
        assertFalse(marked(form.getChildAt(1)));
        JSONObject saved = state().getJSONObject("janpi").getJSONObject("u1001|0").getJSONObject("info");
        assertEquals("港区", saved.getString("CITY"));
        assertEquals(14, saved.getInt("PREFECTURE_ID"));
        assertEquals(1, saved.getInt("SEX"));
        // The hidden phone value survives the save unchanged.
        assertEquals("090-1234-5678", saved.getString("TEL"));

        LinearLayout history = history(info);
        // One title row and one entry.
        assertEquals(2, history.getChildCount());
        assertEquals("2025/03/08 15:10", text(history, 1, R.id.txtTitle));
        history.getChildAt(1).performClick();
        JanpiAns ans = startNext(info, JanpiAns.class);
        assertEquals("2025/03/08 15:10", ((TextView) ans.findViewById(R.id.txtAnsDate)).getText().toString());
    }

    @Test
    public void familyRowOpensTheDetailsWhenFamilyIsOff() throws Exception {
        // With the family option off, the family row disappears and JANPI details moves up from
        // row 4 to row 3.
        seed("optfami", 0);
        Contact contact = openContact("u1001", "pass1001");
        ListView menu = contact.findViewById(R.id.cntctMainList);
        assertEquals(4, menu.getAdapter().getCount());
        assertEquals("JANPI details", menu.getAdapter().getItem(3));
        JanpiInfo info = janpiInfo(contact, 3).get();
        assertEquals("安否", text(info.findViewById(R.id.JanpiLayout), 1, R.id.editText));
    }

    @Test
    public void saveAfterTheDetailsFailedToLoadKeepsTheScreen() {
        Contact contact = openContact("u1001", "pass1001");
        // Changing the shared password makes the server refuse the details request.
        Common.shaerdInstance().SetPassword("changed elsewhere");   // the server refuses the details
        click((ListView) contact.findViewById(R.id.cntctMainList), 4);
        JanpiInfo info = startNext(contact, JanpiInfo.class);
        // Waits for the load-failure dialog before tapping register on the unloaded form.
        waitForDialog();
        info.findViewById(R.id.btnReg).performClick();
        // Tapping register on the unloaded form leaves the screen open.
        assertFalse(info.isFinishing());
    }
}
