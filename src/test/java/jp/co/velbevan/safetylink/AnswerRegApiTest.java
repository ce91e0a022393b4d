/*
 * Robolectric tests of AnswerRegAPI against the test server. One test sends a full answer with
 * comment, position, address, photo and voice and checks what the server stored, then sends an
 * answer without those extras. The other test checks the codes for a refused message, a missing
 * path and an unreachable host. register and listener turn the asynchronous callbacks into a code
 * the test can wait on.
 */
package jp.co.velbevan.safetylink;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.velbevan.safetylink.WebAPI.AnswerRegAPI;
import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.model.AnswerRegData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnswerRegApiTest extends AnswerSteps {

    @Test
    public void multipartBodyAsTheServerReadsIt() throws Exception {
        Dashbord dash = login("u1001", "pass1001");
        byte[] photo = new byte[600];
        // 600 bytes that run through every byte value, so any text re-encoding of the photo would
        // show in the stored copy.
        for (int i = 0; i < photo.length; i++) {
            photo[i] = (byte) i;
        }
        Files.write(new File(dash.getFilesDir(), "temp.jpg").toPath(), photo);
        // Voice content that looks like a multipart delimiter, to check that file data cannot
        // break the body's boundary.
        Files.write(new File(dash.getFilesDir(), "voice.m4a").toPath(), "\r\n--x--\r\n".getBytes("UTF-8"));
        Common.shaerdInstance().set_Latitude(35.25);
        Common.shaerdInstance().set_Logitude(-139.5);
        // Quotes, a space and non-ASCII text check that the address survives JSON encoding intact;
        // the comment below also adds a newline.
        Common.shaerdInstance().set_TextAdder("東京都 \"千代田区\"");

        AnswerRegData data = answer(101, "3", "2");
        data.Coment = "けが人あり\n\"至急\" 連絡を";
        data.Photo = "temp.jpg";
        data.Voice = "voice.m4a";
        data.SendPos = true;
        assertEquals(0, register(dash, data));
        // The answer is stored for message 101 and user u1001, with both codes kept in question
        // order.
        JSONObject a = state().getJSONObject("answers").getJSONObject("101|u1001|0");
        assertEquals("[\"3\",\"2\"]", a.getJSONArray("codes").toString());
        assertEquals(data.Coment, a.getString("comment"));
        assertEquals("35.25", a.getString("lat"));
        assertEquals("-139.5", a.getString("lng"));
        assertEquals("東京都 \"千代田区\"", a.getString("addr"));
        assertArrayEquals(photo, Files.readAllBytes(new File(server.data, "files/ans/101/u1001/0/Photo.jpg").toPath()));
        assertEquals("\r\n--x--\r\n", new String(Files.readAllBytes(
                new File(server.data, "files/ans/101/u1001/0/Voice.m4a").toPath()), "UTF-8"));

        // no position and no files when they are not chosen
        assertEquals(0, register(dash, answer(101, "1", "1")));
        a = state().getJSONObject("answers").getJSONObject("101|u1001|0");
        assertEquals("", a.getString("lat") + a.getString("addr") + a.getString("photo") + a.getString("voice"));
    }

    @Test
    public void refusedAndFailedCalls() throws Exception {
        Dashbord dash = login("u1001", "pass1001");
        // the server refuses (closed message, rcode 1), unknown path (HTTP 404)
        assertEquals(100, register(dash, answer(102, "1")));
        String url = Common.shaerdInstance().GetServer();
        Common.shaerdInstance().SetServer(url + "/missing");
        // The extra path segment gives HTTP 404, which maps to 600.
        assertEquals(600, register(dash, answer(101, "1", "1")));

        // no server there: a communication error dialog, not the caller's fail
        int port;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the call gets a refused connection.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Common.shaerdInstance().SetServer("http://127.0.0.1:" + port);
        AtomicInteger code = new AtomicInteger(1);
        new AnswerRegAPI(dash).answerRegist(answer(101, "1", "1"), listener(code));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "A communication error occurred.(-99)".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // -99 goes to the common dialog and never to the listener, so the code stays at its
        // starting 1 and nothing is stored.
        assertEquals(1, code.get());
        assertTrue(state().getJSONObject("answers").isNull("101|u1001|0"));
    }

    /**
     * Builds an answer to the given message with one item per code, in the order given.
     */
    private static AnswerRegData answer(int message, String... codes) {
        AnswerRegData data = new AnswerRegData();
        data.MessageID = message;
        for (String c : codes) {
            AnswerRegData.AnswerItemData item = new AnswerRegData.AnswerItemData();
            item.SelectedCode = c;
            data.Answers.add(item);
        }
        return data;
    }

    /** Registers and returns the code reported: 0 for complete, else what fail got. */
    private static int register(Dashbord dash, AnswerRegData data) {
        // 1 marks "no callback yet": complete sets 0, fail sets its code, and waitUntil polls
        // until one of them has run.
        AtomicInteger code = new AtomicInteger(1);
        new AnswerRegAPI(dash).answerRegist(data, listener(code));
        waitUntil(() -> code.get() != 1);
        return code.get();
    }

    private static AnswerRegAPI.AnswerRegListener listener(AtomicInteger code) {
        return new AnswerRegAPI.AnswerRegListener() {
            @Override
            public void complete() {
                code.set(0);
            }

            @Override
            public void fail(int rcode) {
                code.set(rcode);
            }
        };
    }
}
