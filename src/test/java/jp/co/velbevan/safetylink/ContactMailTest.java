/*
 * Checks the mail address page, reached from row 2 of the user data menu. It covers loading the
 * six address rows, a confirmed test mail and its answer, and the prompt for an empty row. It also
 * covers the error mark for a malformed address, saving, and the server option that disables the
 * first address.
 */
package jp.co.velbevan.safetylink;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.velbevan.safetylink.parts.ContactMail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactMailTest extends ContactScreens {

    /**
     * Text field of address row i in the container.
     */
    private static EditText mail(LinearLayout rows, int i) {
        return rows.getChildAt(i).findViewById(R.id.editText);
    }

    @Test
    public void addressesSavedAndTestMailSent() throws Exception {
        Contact contact = openContact("u1001", "pass1001");
        ContactMail page = page(contact, 2, "ContactMail");
        LinearLayout rows = page.getView().findViewById(R.id.container);
        // Six address rows are expected for this seeded user.
        assertEquals(6, rows.getChildCount());
        assertEquals("hanako@example.com", mail(rows, 0).getText().toString());
        assertTrue(mail(rows, 0).isEnabled());

        mail(rows, 2).setText("hanako.home@example.org");
        AlertDialog sent = testMail(rows.getChildAt(2));
        // The answer dialog repeats the address, then a blank line, then a fixed sentence.
        assertEquals("hanako.home@example.org\n\nA test mail has been sent to this address.",
                shadowOf(sent).getMessage().toString());
        JSONObject mail = new JSONObject(outbox().get(0));
        assertEquals("hanako.home@example.org", mail.getString("to"));
        // The stub server records which login asked for the mail.
        assertEquals("u1001", mail.getString("login"));

        closeDialog();
        rows.getChildAt(3).findViewById(R.id.btnSendMail).performClick();
        // An empty row is rejected before any confirmation, and the outbox still holds only the
        // earlier mail.
        assertEquals("Please enter a mail address.", shadowOf(waitForDialog()).getMessage().toString());
        assertEquals(1, outbox().size());

        closeDialog();
        mail(rows, 3).setText("not-a-mail");
        save(contact);
        // Row 3 holds text without an @ and is the row marked after the save.
        assertTrue(marked(((LinearLayout) page.getView().findViewById(R.id.container)).getChildAt(3)));
        closeDialog();
        mail(rows, 3).setText("");
        save(contact);
        // Once row 3 is cleared the save goes through and the address typed into row 2 is stored
        // at index 2.
        assertEquals("hanako.home@example.org", user("u1001").getJSONArray("mails").getString(2));
    }

    @Test
    public void firstAddressLockedWhenTheServerSaysSo() throws Exception {
        // Restarts the server with optmail set to 1, after which only the first address row is
        // disabled.
        seed("optmail", 1);
        Contact contact = openContact("u1001", "pass1001");
        LinearLayout rows = ContactScreens.<ContactMail>page(contact, 2, "ContactMail").getView().findViewById(R.id.container);
        assertFalse(mail(rows, 0).isEnabled());
        assertTrue(mail(rows, 1).isEnabled());
    }
}
