/*
 * Covers the two entry points of the Firebase messaging service. In the first, an incoming message
 * becomes a system notification, and tapping it leads through Login, Dashbord and AnswerList to
 * that message's Answer screen. In the second, a token that Firebase hands over before login is
 * sent at login, and a later token is sent with the previous one on the next screen resume.
 * token() reads the server's record of a login's tokens.
 */
package jp.co.velbevan.safetylink;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import jp.co.velbevan.safetylink.common.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {

    private JSONObject token(String login) throws Exception {
        // optJSONObject gives null when the server holds no token for that login.
        return state().getJSONObject("tokens").optJSONObject(login);
    }

    @Test
    public void messageBecomesNotificationThatOpensItsAnswer() {
        Dashbord dash = login("u1001", "pass1001");
        // The dashboard is closed, so the tap below starts the app afresh from Login.
        dash.finish();
        // two messages arrive, 101 then 104; the older one is tapped
        for (String id : new String[]{"101", "104"}) {
            Bundle data = new Bundle();
            // The data uses the keys that RemoteMessage reads for a notification's title and body.
            // "id" carries the message number.
            data.putString("gcm.n.e", "1");
            data.putString("gcm.n.title", id.equals("101") ? "【地震】安否確認" : "【大雨】特別警報 安否確認");
            data.putString("gcm.n.body", "安否を回答してください");
            data.putString("id", id);
            Robolectric.setupService(FCMMessagingService.class).onMessageReceived(new RemoteMessage(data));
        }

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 holds the notification of message 101, which arrived first.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("【地震】安否確認", shadowOf(n).getContentTitle().toString());
        assertEquals("安否を回答してください", shadowOf(n).getContentText().toString());

        // the user taps it: the system starts its intent
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        drain(dash);
        Login login = Robolectric.buildActivity(Login.class, tap).setup().get();
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        // Each screen starts the next, from the dashboard to the list and then to the answer for
        // message 101.
        Dashbord again = startNext(login, Dashbord.class);
        AnswerList list = startNext(again, AnswerList.class);
        waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        Answer answer = startNext(list, Answer.class);
        assertEquals("【地震】安否確認", ((TextView) answer.findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void newTokenIsRegisteredAndSentOnNextResume() throws Exception {
        // Firebase hands the app its token at first start, before any login
        FCMMessagingService service = Robolectric.setupService(FCMMessagingService.class);
        // The token arrives before anyone logs in, so the app keeps it until the login below sends
        // it.
        service.onNewToken("token-1");
        String first = Common.shaerdInstance().GetDeviceToken();
        Dashbord dash = login("u1001", "pass1001");
        assertEquals(first, token("u1001").getString("token"));

        service.onNewToken("token-2");
        String second = Common.shaerdInstance().GetDeviceToken();
        assertNotEquals(first, second);
        // The replaced token is kept as the old token, so the server can be told which one it
        // replaces.
        assertEquals(first, Common.shaerdInstance().GetOldDeviceToken());
        // the next screen resume logs in again with both tokens
        Robolectric.buildActivity(Setting.class).setup();
        waitUntil(() -> {
            // waitUntil takes a condition that cannot throw checked exceptions, so the JSON
            // exception is rethrown unchecked.
            try {
                return second.equals(token("u1001").getString("token"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(first, token("u1001").getString("previous"));
    }
}
