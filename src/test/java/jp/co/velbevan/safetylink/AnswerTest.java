/*
 * Robolectric tests for the message detail screen reached from the answer list. They check the
 * message fields and the family members' answer rows, the attachment that is downloaded into the
 * files directory and offered to other apps through a chooser, and a message that is already
 * answered and closed. That message shows the user's own answer rows, has no answer button, and
 * its address row opens a map viewer. All texts are compared in English, the language AppTestBase
 * sets before each test.
 */
package jp.co.velbevan.safetylink;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnswerTest extends AnswerSteps {

    @Test
    public void messageAttachmentOwnAndFamilyAnswers() throws Exception {
        AnswerList screen = openList(login("u1001", "pass1001"));
        ListView list = screen.findViewById(R.id.listView);

        // This message is not yet answered: the no-answer notice and the answer button show, and
        // the own-answer block is hidden.
        Answer answer = tap(screen, list, find(list, "【地震】安否確認"), Answer.class);
        View page = answer.getWindow().getDecorView();
        assertEquals("2025/03/10 09:00", text(page, R.id.txtDate));
        assertEquals("関東地方で強い地震がありました。安否を回答してください。", text(page, R.id.txtcontent));
        assertTrue(shown(page, R.id.txtNoAns));
        assertTrue(shown(page, R.id.btnAnswer));
        assertEquals(View.GONE, page.findViewById(R.id.AnswerLayout).getVisibility());
        LinearLayout family = page.findViewById(R.id.FamilyLayout);
        // The family rows come last in their layout, so the two members are read from the end.
        View ichiro = family.getChildAt(family.getChildCount() - 2);
        View futaba = family.getChildAt(family.getChildCount() - 1);
        assertEquals("安否 一郎", text(ichiro, R.id.txtTitle));
        assertEquals("2025/03/10 09:20", text(ichiro, R.id.txtValue));
        assertEquals("安否 二葉", text(futaba, R.id.txtTitle));
        assertEquals("Not answered", text(futaba, R.id.txtValue));

        // the attachment is downloaded into the files dir and offered to viewers through the FileProvider
        assertEquals("Open attachment", text(page, R.id.txtAttache));
        // Drained so that the awaited started intent is the chooser and not one left from opening
        // the screen.
        drain(answer);
        page.findViewById(R.id.btnAttache).performClick();
        Intent chooser = started(answer);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real view intent, which carries the file's content Uri, its MIME
        // type and the read-permission grant the receiving app needs.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = view.getData();
        assertEquals("content://jp.co.velbevan.safetylink.fileprovider/files/evacuation_guide.txt", uri.toString());
        assertEquals("text/plain", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The downloaded attachment is stored under the same name the Uri names, and its text is
        // read back as UTF-8.
        assertEquals("避難場所: 第一小学校 体育館\n集合時刻: 発災から3時間以内\n",
                new String(Files.readAllBytes(new File(answer.getFilesDir(), "evacuation_guide.txt").toPath()), "UTF-8"));

        // an answered, closed message shows the own answer rows and no answer button
        answer.finish();
        // The same list screen is reused; its rows are waited for again before the second message
        // is tapped.
        answer = tap(screen, list, find(list, "【台風】安否確認"), Answer.class);
        page = answer.getWindow().getDecorView();
        assertFalse(shown(page, R.id.txtNoAns));
        assertEquals(View.GONE, page.findViewById(R.id.btnAnswer).getVisibility());
        assertEquals("No attachment", text(page, R.id.txtAttache));
        LinearLayout own = page.findViewById(R.id.AnswerLayout);
        // The own-answer rows are counted from the end: the answer time, the choice, photo and
        // voice, the comment, then the address.
        int n = own.getChildCount();
        assertEquals("2025/02/20 09:00", text(own.getChildAt(n - 5), R.id.txtValue));
        assertEquals("安否状況", text(own.getChildAt(n - 4), R.id.txtTitle));
        assertEquals("無事", text(own.getChildAt(n - 4), R.id.txtValue));
        assertEquals("No photo", text(own.getChildAt(n - 3), R.id.txtPhoto));
        assertEquals("No voice", text(own.getChildAt(n - 3), R.id.txtVoice));
        assertEquals("問題ありません", text(own.getChildAt(n - 2), R.id.txtValue));
        assertEquals("東京都千代田区丸の内1丁目", text(own.getChildAt(n - 1), R.id.txtValue));
        // The address row's button starts a map viewer for the stored coordinates.
        own.getChildAt(n - 1).findViewById(R.id.btnItem).performClick();
        assertEquals("https://maps.google.com/maps?q=35.6812,139.7671",
                shadowOf(answer).getNextStartedActivity().getDataString());
    }
}
