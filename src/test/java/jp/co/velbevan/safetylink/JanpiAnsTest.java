/*
 * Opens the first JANPI history entry from the JANPI details screen and checks the answer screen's
 * date, answers and comment. Deleting the entry after confirming finishes that screen, empties the
 * stored history, and leaves only the title row when the details screen comes back.
 */
package jp.co.velbevan.safetylink;

import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class JanpiAnsTest extends ContactScreens {

    @Test
    public void entryShownAndDeletedAfterConfirming() throws Exception {
        // Row 4 of the user data menu is JANPI details for this seeded user.
        ActivityController<JanpiInfo> info = janpiInfo(openContact("u1001", "pass1001"), 4);
        // Child 0 of the history is its title row, so child 1 is the first entry.
        history(info.get()).getChildAt(1).performClick();
        JanpiAns ans = startNext(info.get(), JanpiAns.class);
        // Stops the details screen as Android would while the answer screen covers it, so it can
        // be restarted afterwards.
        info.pause().stop();
        assertEquals("2025/03/08 15:10", ((TextView) ans.findViewById(R.id.txtAnsDate)).getText().toString());
        // The stored answers are shown one per line.
        assertEquals("I am safe\nI am at home", ((TextView) ans.findViewById(R.id.txtAns)).getText().toString());
        assertEquals("家族全員無事です", ((TextView) ans.findViewById(R.id.txtComent)).getText().toString());

        ans.findViewById(R.id.btnDel).performClick();
        waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen finishes itself once the server has deleted the entry.
        waitUntil(ans::isFinishing);
        // The stub server keys JANPI data by user id and family number.
        assertEquals(0, state().getJSONObject("janpi").getJSONObject("u1001|0").getJSONArray("history").length());

        info.restart().start().resume();
        LinearLayout history = history(info.get());
        // Coming back to the front reloads the history, which now has only its title row.
        waitUntil(() -> history.getChildCount() == 1);
        assertEquals("Registration history", ((TextView) history.getChildAt(0).findViewById(R.id.menuTitle)).getText().toString());
    }
}
