/*
 * Drives the family pages of the user data screen against the stub server and checks the stored
 * user record after each save. The family top page edits the family password and meeting comment.
 * A tapped member opens a detail page whose name, prefecture and mail rows are edited, test-mailed
 * and saved. A field error is marked on its row, and the member is saved under its own key once
 * that error is cleared.
 */
package jp.co.velbevan.safetylink;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.parts.ContactFamily;
import jp.co.velbevan.safetylink.parts.ContactFamilyTop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactFamilyTest extends ContactScreens {

    @Test
    public void familyAndMemberSavedWithTestMailAndFieldError() throws Exception {
        Contact contact = openContact("u1001", "pass1001");
        // Row 3 of the user data menu opens the family top page; page waits until the fragment
        // with that tag is attached before returning it.
        ContactFamilyTop top = page(contact, 3, "ContactFamilyTop");
        EditText pass = top.getView().findViewById(R.id.editText);
        EditText comment = top.getView().findViewById(R.id.editComment);
        assertEquals("fam1001", pass.getText().toString());
        assertEquals("自宅近くの公園に集合", comment.getText().toString());
        pass.setText("fam2002");
        comment.setText("駅前に集合");
        save(contact);
        assertEquals("fam2002", user("u1001").getString("family_password"));
        assertEquals("駅前に集合", user("u1001").getString("family_comment"));
        // For a main-user login, saving the family password leaves the shared login password as it
        // was; ContactTest checks the opposite case for a family-member login.
        assertEquals("pass1001", Common.shaerdInstance().GetPasswordOrig());

        closeDialog();
        ListView members = top.getView().findViewById(R.id.ListView);
        assertEquals(6, members.getAdapter().getCount());
        // List row 1 opens the member shown as 安否 二葉, which the final save stores under family key
        // "2", so list rows and family keys are offset by one here.
        click(members, 1);
        waitUntil(() -> contact.getSupportFragmentManager().findFragmentByTag("ContactFamily") != null);
        ContactFamily member = (ContactFamily) contact.getSupportFragmentManager().findFragmentByTag("ContactFamily");
        LinearLayout rows = member.getView().findViewById(R.id.container);
        EditText name = rows.getChildAt(0).findViewById(R.id.editText);
        assertEquals("安否 二葉", name.getText().toString());
        assertEquals("Tokyo", ((TextView) rows.getChildAt(1).findViewById(R.id.txtValue)).getText().toString());

        name.setText("安否 双葉");
        rows.getChildAt(1).findViewById(R.id.btnAddress).performClick();
        // Picks item 11 of the prefecture dialog; the saved record later reads pref 11.
        shadowOf(waitForDialog()).clickOnItem(11);
        ((EditText) rows.getChildAt(2).findViewById(R.id.editText)).setText("futaba@example.com");
        ((EditText) rows.getChildAt(3).findViewById(R.id.editText)).setText("futaba");
        // testMail taps the row's button, confirms, and waits for the answer; index 0 of the
        // outbox is the first mail since the server started.
        testMail(rows.getChildAt(2));
        assertEquals("futaba@example.com", new JSONObject(outbox().get(0)).getString("to"));

        closeDialog();
        save(contact);
        // Of these rows, only row 3, which holds "futaba" with no domain, gets the error colour.
        assertTrue(marked(rows.getChildAt(3)));
        assertFalse(marked(rows.getChildAt(2)));
        assertFalse(marked(rows.getChildAt(0)));

        closeDialog();
        ((EditText) rows.getChildAt(3).findViewById(R.id.editText)).setText("");
        save(contact);
        JSONObject saved = user("u1001").getJSONObject("family").getJSONObject("2");
        assertEquals("安否 双葉", saved.getString("name"));
        assertEquals(11, saved.getInt("pref"));
        // The three mail slots are kept in order, with empty rows stored as empty strings rather
        // than dropped.
        assertEquals("[\"futaba@example.com\",\"\",\"\"]", saved.getJSONArray("mails").toString());
        // The other member, key "1", is left unchanged by editing member "2".
        assertEquals("安否 一郎", user("u1001").getJSONObject("family").getJSONObject("1").getString("name"));
    }
}
