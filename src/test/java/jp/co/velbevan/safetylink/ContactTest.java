/*
 * Covers the login data page, row 0 of the user data menu, for a main user and a family member. A
 * main user sees seven rows including a new password and its confirmation. A mismatch marks only
 * the confirmation row and leaves the server password alone, while a match stores it server-side
 * and in the shared Common state. relogin then proves the login screen can log in by itself with
 * what it kept. A family member sees three rows, and a new family password becomes its stored
 * login password.
 */
package jp.co.velbevan.safetylink;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.parts.ContactFamilyTop;
import jp.co.velbevan.safetylink.parts.ContactLogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactTest extends ContactScreens {

    /**
     * Text of the view with the given id inside child row i.
     */
    private static String value(LinearLayout rows, int i, int id) {
        return ((TextView) rows.getChildAt(i).findViewById(id)).getText().toString();
    }

    @Test
    public void newPasswordIsSavedAndUsedByTheNextLogin() throws Exception {
        Contact contact = openContact("u1001", "pass1001");
        ListView menu = contact.findViewById(R.id.cntctMainList);
        assertEquals(5, menu.getAdapter().getCount());
        // The fifth and last menu row is the JANPI details entry.
        assertEquals("JANPI details", menu.getAdapter().getItem(4));

        ContactLogin page = page(contact, 0, "ContactLogin");
        LinearLayout rows = page.getView().findViewById(R.id.container);
        assertEquals(7, rows.getChildCount());
        assertEquals("u1001", value(rows, 0, R.id.txtValue));
        assertEquals("安否 花子", value(rows, 1, R.id.txtValue));
        assertEquals("アンピ ハナコ", value(rows, 2, R.id.txtValue));
        assertEquals("営業部", value(rows, 5, R.id.txtValue));
        assertEquals("主任", value(rows, 6, R.id.txtValue));

        ((EditText) rows.getChildAt(3).findViewById(R.id.editText)).setText("newpass1");
        ((EditText) rows.getChildAt(4).findViewById(R.id.editText)).setText("newpass2");
        AlertDialog err = save(contact);
        assertEquals("確認用パスワードが一致しません", shadowOf(err).getMessage().toString());
        rows = page.getView().findViewById(R.id.container);
        assertFalse(marked(rows.getChildAt(3)));
        // Only the confirmation row is marked when the two passwords differ; the first entry row
        // stays plain.
        assertTrue(marked(rows.getChildAt(4)));
        // The refused save must not reach the server.
        assertEquals("pass1001", user("u1001").getString("password"));

        closeDialog();
        ((EditText) rows.getChildAt(4).findViewById(R.id.editText)).setText("newpass1");
        AlertDialog done = save(contact);
        assertEquals("\n登録情報を更新しました\n", shadowOf(done).getMessage().toString());
        assertEquals("newpass1", user("u1001").getString("password"));
        // The shared state now holds the new password, which relogin uses to log in by itself.
        assertEquals("newpass1", Common.shaerdInstance().GetPasswordOrig());

        // relogin only returns once the login screen has started the next activity, so a stale
        // stored password would stall here.
        relogin();
    }

    @Test
    public void familyMemberSavesWithoutPasswordRowsAndLogsInWithTheNewFamilyPassword() throws Exception {
        // The family login is the user id with a member suffix, and the family password.
        Contact contact = openContact("u1001-1", "fam1001");
        ContactLogin page = page(contact, 0, "ContactLogin");
        LinearLayout rows = page.getView().findViewById(R.id.container);
        // A family member gets three rows, without the two password rows, and can still save them.
        assertEquals(3, rows.getChildCount());
        assertEquals("u1001-1", value(rows, 0, R.id.txtValue));
        assertEquals("安否 一郎", value(rows, 1, R.id.txtValue));
        assertEquals("\n登録情報を更新しました\n", shadowOf(save(contact)).getMessage().toString());

        closeDialog();
        // Returns to the user data menu so the family page can be opened from it.
        contact.onBackPressed();
        ContactFamilyTop family = page(contact, 3, "ContactFamilyTop");
        ((EditText) family.getView().findViewById(R.id.editText)).setText("fam3003");
        save(contact);
        assertEquals("fam3003", user("u1001").getString("family_password"));
        // For a family-member login the shared password follows the new family password, unlike
        // the main-user case in ContactFamilyTest.
        assertEquals("fam3003", Common.shaerdInstance().GetPasswordOrig());
        relogin();
    }
}
