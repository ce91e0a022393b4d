/*
 * Tests the Search screen reached from the dashboard. A title text and a state radio button filter
 * the server's message list, and titles() presses Search and waits until the loading row is gone.
 * Opening a found message is checked by its content. Clicking the loading row before results
 * arrive must open nothing and show no dialog.
 */
package jp.co.velbevan.safetylink;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AnswerSteps {

    @Test
    public void titleAndStateFilterTheList() {
        Dashbord dash = login("u1001", "pass1001");
        Search search = click(dash, dash.findViewById(R.id.btnSearch), Search.class);
        ListView list = search.findViewById(R.id.listView);

        // "安否確認" matches three titles. The radio buttons split them: two accepting answers, one
        // ended, and all three with no condition.
        type(search, R.id.editText, "安否確認");
        search.findViewById(R.id.radioAccept).performClick();
        assertEquals(List.of("【地震】安否確認", "【大雨】特別警報 安否確認"), titles(search, list));

        search.findViewById(R.id.radioEnd).performClick();
        assertEquals(List.of("【台風】安否確認"), titles(search, list));

        search.findViewById(R.id.radioNotCond).performClick();
        assertEquals(3, titles(search, list).size());

        // A text that matches nothing gives an empty list.
        type(search, R.id.editText, "該当なし");
        assertEquals(List.of(), titles(search, list));

        type(search, R.id.editText, "第12回");
        assertEquals(List.of("定期訓練 第12回"), titles(search, list));
        Answer answer = tap(search, list, 0, Answer.class);
        assertEquals("定期訓練メッセージ 12 です。", text(answer.getWindow().getDecorView(), R.id.txtcontent));
    }

    /** Presses Search and returns the titles listed once the reply is in. */
    private static List<String> titles(Search search, ListView list) {
        search.findViewById(R.id.btnSearch).performClick();
        // A row showing layoutProc is the loading row. Once no row shows it, the reply has been
        // listed.
        waitUntil(() -> rows(list).stream().noneMatch(r -> shown(r, R.id.layoutProc)));
        return rows(list).stream().map(r -> text(r, R.id.lblTitle)).collect(Collectors.toList());
    }

    @Test
    public void loadingRowOpensNothing() {
        Dashbord dash = login("u1001", "pass1001");
        Search search = click(dash, dash.findViewById(R.id.btnSearch), Search.class);
        ListView list = search.findViewById(R.id.listView);
        search.findViewById(R.id.btnSearch).performClick();
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Position 0 is clicked with a null view while only the loading row exists. This must not
        // open a screen or a dialog.
        list.performItemClick(null, 0, 0);   // the loading row, before the result is in
        tap(search, list, find(list, "【地震】安否確認"), Answer.class);
        // The dialog count is unchanged, so the early click showed nothing, and the later tap
        // opened Answer normally.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
