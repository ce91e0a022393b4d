/*
 * Robolectric tests of the answer list screen after login: paging through the seeded messages, the
 * accepting, not-required and ended marks on each row, opening a message, and a tap on the loading
 * row before any data arrives.
 */
package jp.co.velbevan.safetylink;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import jp.co.velbevan.safetylink.WebAPI.AnswerListAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnswerListTest extends AnswerSteps {

    @Test
    public void pagesShowMarksAndOpenAnswer() {
        AnswerList screen = openList(login("u1001", "pass1001"));
        ListView list = screen.findViewById(R.id.listView);

        // the seed holds 26 messages: a full first page, then drawing its placeholder row loads the rest
        waitUntil(() -> rows(list).size() == AnswerListAPI.MAX_COUNT + 1);
        waitUntil(() -> rows(list).size() == 26);
        List<View> rows = rows(list);
        assertEquals("定期訓練 第1回", text(rows.get(25), R.id.lblTitle));
        assertEquals("2024/06/03 10:00", text(rows.get(25), R.id.lblDate));

        View accepting = rows.get(0);   // 101: open, not answered yet
        assertEquals("【地震】安否確認", text(accepting, R.id.lblTitle));
        assertTrue(shown(accepting, R.id.acceptImage));
        assertTrue(shown(accepting, R.id.lblAns));
        assertFalse(shown(accepting, R.id.lblNotRequired));
        View notRequired = rows.get(2);   // 103: no answer needed
        assertEquals("防災訓練のお知らせ", text(notRequired, R.id.lblTitle));
        assertTrue(shown(notRequired, R.id.lblNotRequired));
        // The not-required row uses GONE, while the ended row below uses INVISIBLE, so the two
        // states differ in visibility.
        assertEquals(View.GONE, notRequired.findViewById(R.id.lblAns).getVisibility());
        View ended = rows.get(3);   // 102: closed and answered
        assertEquals(View.INVISIBLE, ended.findViewById(R.id.acceptImage).getVisibility());
        assertEquals(View.INVISIBLE, ended.findViewById(R.id.lblAns).getVisibility());

        // Index 3 is message 102, so its Answer screen shows the typhoon title.
        Answer answer = tap(screen, list, 3, Answer.class);
        assertEquals("【台風】安否確認", text(answer.getWindow().getDecorView(), R.id.txtTitle));
    }

    @Test
    public void loadingRowOpensNothing() {
        AnswerList screen = openList(login("u1001", "pass1001"));
        ListView list = screen.findViewById(R.id.listView);
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Position 0 while only the loading row exists; the test then checks that no dialog
        // appeared and that a message still opens normally.
        list.performItemClick(null, 0, 0);   // the loading row, before the first page is in
        tap(screen, list, find(list, "【地震】安否確認"), Answer.class);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
