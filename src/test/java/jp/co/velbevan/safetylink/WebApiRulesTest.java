/*
 * Each check runs one API call against a chosen URL and reduces what the user would see to one
 * string, which is then compared with the expected one. outcome holds the shared sequence: clear
 * Robolectric's record of dialogs, mark the code as unset, start the call, then wait for either a
 * listener code or a dialog. login and dashboard differ only in how they build and start that
 * call. Replies come from an in-process HttpServer, a port that was just freed, a string that is
 * not a URL, and the shared stub server.
 */
package jp.co.velbevan.safetylink;

import android.app.Activity;
import android.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import jp.co.velbevan.safetylink.WebAPI.DashboardAPI;
import jp.co.velbevan.safetylink.WebAPI.DownLoadFileAPI;
import jp.co.velbevan.safetylink.WebAPI.LoginAPI;
import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.model.DashbordData;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Result codes as LoginAPI and DashboardAPI report them: to the listener, or for the global codes
 * to the shared error dialog. A small local server plays the server's odd replies by path, and a
 * file sent without a file name, which DownLoadFileAPI saves under the requested path's last part.
 */
@RunWith(RobolectricTestRunner.class)
public class WebApiRulesTest extends AppTestBase {

    // case -> HTTP status and body; the reply is chosen by the first path segment
    private static final String[][] REPLIES = {
            {"ok", "200", "{\"rcode\":0,\"usrid\":\"u\",\"family\":0}"}, {"m100", "200", "{\"rcode\":-100}"},
            {"m1", "200", "{\"rcode\":-1}"}, {"r7", "200", "{\"rcode\":7}"}, {"text", "200", "oops"},
            {"nf", "404", "{}"}, {"err", "500", "{\"rcode\":-99}"}, {"busy", "503", "{}"},
            {"auth", "200", "{\"rcode\":0,\"auth\":{\"system_manager_flg\":true}}"}};

    /** What the user is told: "listener:<code>" or "dialog:<message>" (the global error dialog). */
    private static String outcome(Runnable call, int[] code) {
        ShadowAlertDialog.reset();
        // MIN_VALUE means that no callback has come yet; 0 cannot serve for this because complete
        // writes 0 on success.
        code[0] = Integer.MIN_VALUE;
        call.run();
        // The wait ends on whichever report arrives first.
        waitUntil(() -> code[0] != Integer.MIN_VALUE || ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is checked first, so it decides the result even if the listener has also
        // written a code.
        return d != null ? "dialog:" + shadowOf(d).getMessage() : "listener:" + code[0];
    }

    private static String login(Activity a, String server) {
        // A one-element array lets the anonymous listener, which may only capture effectively
        // final locals, hand the code back.
        int[] code = new int[1];
        return outcome(() -> {
            LoginAPI api = new LoginAPI(a);
            api.Server = server;
            api.UserID = "u";
            api.Password = "p";
            api.Listener = new LoginAPI.LoginListener() {
                public void complete(JSONObject json) { code[0] = 0; }
                public void fail(int error) { code[0] = error; }
            };
            api.Login();
        }, code);
    }

    private static String dashboard(Activity a, String server) {
        int[] code = new int[1];
        // The dashboard call is given no server itself, so each case changes the shared Common
        // setting before the call.
        Common.shaerdInstance().SetServer(server);
        return outcome(() -> new DashboardAPI(a).GetDashbord(new DashboardAPI.DashbordListener() {
            public void complete(DashbordData data) { code[0] = 0; }
            public void fail(int errCode) { code[0] = errCode; }
        }), code);
    }

    @Test
    public void resultCodesAndGlobalErrors() throws Exception {
        // Port 0 lets the system pick a free port; base reads it back later.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            // A path of "/r7" splits into "" and "r7", so element 1 is the case name. A name that
            // matches no entry sends no headers before close, so the client gets no proper reply.
            String c = ex.getRequestURI().getPath().split("/")[1];
            for (String[] r : REPLIES) {
                if (r[0].equals(c)) {
                    byte[] body = r[2].getBytes("UTF-8");
                    ex.getRequestBody().readAllBytes();
                    ex.sendResponseHeaders(Integer.parseInt(r[1]), body.length);
                    ex.getResponseBody().write(body);
                }
            }
            ex.close();
        });
        // HttpServer picks the context with the longest matching path prefix, so requests under
        // /file land here and not in "/".
        http.createContext("/file", ex -> {
            ex.getRequestBody().readAllBytes();
            // No Content-Disposition is sent, so the reply carries no file name; the length 3
            // matches "abc".
            ex.getResponseHeaders().add("Content-Type", "image/jpeg");
            ex.sendResponseHeaders(200, 3);
            ex.getResponseBody().write("abc".getBytes("UTF-8"));
            ex.close();
        });
        http.start();
        int closed;
        // The port is bound and released at once, so it is very likely closed when a login tries
        // it below.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        try {
            String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
            Activity a = Robolectric.buildActivity(Activity.class).setup().get();
            // As the asserts show, the dialog message is this text followed by the code in
            // parentheses, e.g. "(-100)".
            String comm = a.getString(R.string.common_err_communicati);
            assertEquals("listener:0", login(a, base + "ok"));
            assertEquals("dialog:" + comm + "(-100)", login(a, base + "m100"));
            assertEquals("listener:100", login(a, base + "r7"));
            assertEquals("listener:700", login(a, base + "text"));
            assertEquals("listener:600", login(a, base + "nf"));
            assertEquals("dialog:" + comm + "(-99)", login(a, base + "err"));
            assertEquals("listener:999", login(a, base + "busy"));
            // A refused connection is shown in the dialog with -99, the same as the 500 reply,
            // while a string that is not a URL reaches the listener as 600, like the 404.
            assertEquals("dialog:" + comm + "(-99)", login(a, "http://127.0.0.1:" + closed));
            assertEquals("listener:600", login(a, "no server"));

            assertEquals("dialog:" + comm + "(-1)", dashboard(a, base + "m1"));
            assertEquals("listener:100", dashboard(a, base + "r7"));
            // This reply has rcode 0, yet the dashboard reports 700.
            assertEquals("listener:700", dashboard(a, base + "auth"));
            assertEquals("listener:600", dashboard(a, base + "nf"));
            assertEquals("dialog:" + comm + "(-99)", dashboard(a, base + "err"));
            // the stub server refuses a wrong password
            Common.shaerdInstance().SetUserID("u1001");
            Common.shaerdInstance().SetPassword("wrong");
            assertEquals("listener:100", dashboard(a, server.url));

            String[] saved = new String[1];
            Common.shaerdInstance().SetServer(base + "file");
            // The expected saved name is a.jpg, the last part of this path, and its bytes are read
            // back through getFileStreamPath.
            new DownLoadFileAPI(a).Download("msg/101/a.jpg", new DownLoadFileAPI.DownloadListener() {
                public void complete(String path) { saved[0] = path; }
                public void fail(int errCode) { saved[0] = "fail:" + errCode; }
            });
            waitUntil(() -> saved[0] != null);
            assertEquals("a.jpg", saved[0]);
            assertEquals("abc", new String(java.nio.file.Files.readAllBytes(a.getFileStreamPath("a.jpg").toPath()), "UTF-8"));
        } finally {
            // Stopping in finally frees the port even when an assert fails; a delay of 0 does not
            // wait for open exchanges.
            http.stop(0);
        }
    }
}
