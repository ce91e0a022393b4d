/*
 * Robolectric test for the address page of the contact screen. The page shows three rows, one per
 * stored prefecture slot. Each row's button opens a list dialog, and the index clicked there
 * becomes the slot's number. Saving sends all three slots to the stub server and keeps the new
 * choices on screen.
 */
package jp.co.velbevan.safetylink;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.velbevan.safetylink.parts.ContactAdress;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactAdressTest extends ContactScreens {

    private static String shown(LinearLayout rows, int i) {
        return ((TextView) rows.getChildAt(i).findViewById(R.id.txtValue)).getText().toString();
    }

    /**
     * The dialog index is the prefecture number itself: choosing 27 stores 27 and shows its name.
     */
    private static void choose(LinearLayout rows, int i, int pref) {
        rows.getChildAt(i).findViewById(R.id.btnAddress).performClick();
        shadowOf(waitForDialog()).clickOnItem(pref);
    }

    @Test
    public void eachSlotIsChosenFromTheListAndSaved() throws Exception {
        Contact contact = openContact("u1001", "pass1001");
        ContactAdress page = page(contact, 1, "ContactAdress");
        LinearLayout rows = page.getView().findViewById(R.id.container);
        assertEquals(3, rows.getChildCount());
        assertEquals("Tokyo", shown(rows, 0));
        assertEquals("Kanagawa", shown(rows, 1));
        assertEquals("Not set", shown(rows, 2));

        choose(rows, 2, 27);
        choose(rows, 0, 1);
        assertEquals("Hokkaido", shown(rows, 0));
        assertEquals("Osaka", shown(rows, 2));

        save(contact);
        // Row 0 was changed to 1, row 1 kept its 14, and row 2 went from unset to 27.
        assertEquals("[1,14,27]", user("u1001").getJSONArray("prefs").toString());
        // The container is looked up again after saving, and the choice must still be shown there.
        rows = page.getView().findViewById(R.id.container);
        assertEquals("Osaka", shown(rows, 2));
    }
}
