/*
 * Robolectric tests of the family member answer screen. Each test first posts an answer as family
 * member 1 straight to the test server. It then logs in as the account holder, opens the
 * earthquake message from the list and taps that member's row to reach AnswerFamily. The first
 * test checks the shown fields, the map, photo and voice intents, and the saved files. The second
 * checks the error dialog shown when no app can open the photo. Helpers such as login, openList,
 * tap and click come from AnswerSteps.
 */
package jp.co.velbevan.safetylink;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.velbevan.safetylink.common.Common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnswerFamilyTest extends AnswerSteps {

    @Test
    public void familyRowOpensMembersAnswer() throws Exception {
        // Arbitrary bytes that are compared byte for byte with the file the screen saves, so the
        // download must pass binary data through unchanged.
        byte[] photo = {(byte) 0xff, (byte) 0xd8, 13, 10, 45, 45, 1, 2};
        answerOnMembersPhone(photo);
        AnswerList screen = openList(login("u1001", "pass1001"));
        ListView list = screen.findViewById(R.id.listView);
        Answer answer = tap(screen, list, find(list, "【地震】安否確認"), Answer.class);

        LinearLayout rows = answer.findViewById(R.id.FamilyLayout);
        // The member's row is the second-to-last child of FamilyLayout.
        View ichiro = rows.getChildAt(rows.getChildCount() - 2);
        assertEquals("安否 一郎", text(ichiro, R.id.txtTitle));
        AnswerFamily family = click(answer, ichiro.findViewById(R.id.btnItem), AnswerFamily.class);

        assertEquals("【地震】安否確認", text(family.getWindow().getDecorView(), R.id.txtTitle));
        assertEquals("2025/03/10 09:00", text(family.getWindow().getDecorView(), R.id.txtDate));
        // Rows by index: 0 is the name, 2 and 3 are the two answered questions, 4 holds the photo
        // and voice buttons, 5 the comment and 6 the address.
        LinearLayout f = family.findViewById(R.id.FamilyLayout);
        assertEquals("安否 一郎", text(f.getChildAt(0), R.id.txtValue));
        assertEquals("あなたの状況", text(f.getChildAt(2), R.id.txtTitle));
        assertEquals("軽傷", text(f.getChildAt(2), R.id.txtValue));
        assertEquals("出社できない", text(f.getChildAt(3), R.id.txtValue));
        View media = f.getChildAt(4);
        assertEquals("View photo", text(media, R.id.txtPhoto));
        assertEquals("Play voice", text(media, R.id.txtVoice));
        assertEquals("駅にいます", text(f.getChildAt(5), R.id.txtValue));
        assertEquals("東京都港区", text(f.getChildAt(6), R.id.txtValue));

        f.getChildAt(6).findViewById(R.id.btnItem).performClick();
        // The address row opens a maps link built from the lat and lng posted in
        // answerOnMembersPhone.
        assertEquals("https://maps.google.com/maps?q=35.5,139.5", shadowOf(family).getNextStartedActivity().getDataString());
        media.findViewById(R.id.btnPhoto).performClick();
        // The photo opens through a chooser whose wrapped intent points at the FileProvider URI of
        // the downloaded copy.
        Intent photoView = started(family).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://jp.co.velbevan.safetylink.fileprovider/files/Photo.jpg", photoView.getDataString());
        assertArrayEquals(photo, Files.readAllBytes(new File(family.getFilesDir(), "Photo.jpg").toPath()));
        media.findViewById(R.id.btnVoice).performClick();
        Intent voiceView = started(family).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://jp.co.velbevan.safetylink.fileprovider/files/Voice.m4a", voiceView.getDataString());
        assertEquals("voice", new String(Files.readAllBytes(new File(family.getFilesDir(), "Voice.m4a").toPath())));
    }

    /** Family member 1 answers message 101 from their own phone, with a photo, a voice clip and a position. */
    private void answerOnMembersPhone(byte[] photo) throws Exception {
        // The member sends their own number, family 1 and the MD5 of their password, the same
        // hashing that Common.GetPassword uses; ansinfo holds the codes for the two questions.
        String json = "{\"kojin\":\"u1001-1\",\"family\":\"1\",\"userpass\":\"" + Common.md5("fam1001")
                + "\",\"reportid\":\"101\",\"ansinfo\":[\"2\",\"2\"],\"comment\":\"駅にいます\","
                + "\"lat\":\"35.5\",\"lng\":\"139.5\",\"addr\":\"東京都港区\"}";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Multipart body with boundary "b": the JSON part first, then the photo and voice files
        // under the field names the server reads.
        body.write(("--b\r\nContent-Disposition: form-data; name=\"jsonvalue\"\r\n\r\n" + json
                + "\r\n--b\r\nContent-Disposition: form-data; name=\"uptmpfileg\"; filename=\"Photo.jpg\"\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        body.write(photo);
        body.write("\r\n--b\r\nContent-Disposition: form-data; name=\"uptmpfilev\"; filename=\"Voice.m4a\"\r\n\r\nvoice\r\n--b--\r\n"
                .getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(server.url + "/apl/answer_all.php").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        c.getOutputStream().write(body.toByteArray());
        // The server must confirm with rcode 0 before the app side is exercised.
        assertEquals("{\"rcode\": 0, \"message\": \"回答を登録しました\"}",
                new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void photoThatNoAppCanOpenIsReported() throws Exception {
        answerOnMembersPhone(new byte[]{1});
        AnswerList screen = openList(login("u1001", "pass1001"));
        ListView list = screen.findViewById(R.id.listView);
        Answer answer = tap(screen, list, find(list, "【地震】安否確認"), Answer.class);
        LinearLayout rows = answer.findViewById(R.id.FamilyLayout);
        AnswerFamily family = click(answer, rows.getChildAt(rows.getChildCount() - 2).findViewById(R.id.btnItem), AnswerFamily.class);
        // Makes startActivity fail for intents that no registered activity resolves, like a device
        // with no viewer.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // no app on the device opens it
        ((LinearLayout) family.findViewById(R.id.FamilyLayout)).getChildAt(4).findViewById(R.id.btnPhoto).performClick();
        LoginTest.expectDialog(family.getString(R.string.common_err_open));
    }
}
