/*
 * Logs in as the administrator and opens each management page from the dashboard list. Each page
 * should open in the browser with a one-time key that the server has recorded for that login. The
 * URL is also fetched once to see that the server accepts the key.
 */
package jp.co.velbevan.safetylink;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManagerPagesTest extends AppTestBase {

    @Test
    public void managerButtonsOpenPagesWithFreshKey() throws Exception {
        Dashbord dash = login("admin", "admin1234");
        ListView list = DashboardTest.list(dash);
        drain(dash);
        // These page paths match dashboard rows 1 to 5 in order. Row 0 is not a management page.
        String[] pages = {"user", "message", "bulletin", "bbs_redirect", "system"};
        for (int i = 0; i < pages.length; i++) {
            list.performItemClick(list.getAdapter().getView(i + 1, null, list), i + 1, i + 1);
            waitUntil(() -> shadowOf(dash).peekNextStartedActivity() != null);
            Intent page = shadowOf(dash).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            String prefix = server.url + "/" + pages[i] + "/index/para/";
            assertTrue(page.getDataString(), page.getDataString().startsWith(prefix));
            // The key is whatever follows the page's fixed prefix. The server's "keys" state must
            // map it to the admin login.
            String key = page.getDataString().substring(prefix.length());
            assertEquals("admin", state().getJSONObject("keys").getJSONObject(key).getString("login"));
            // the page opens with the key (once)
            HttpURLConnection conn = (HttpURLConnection) new URL(page.getDataString()).openConnection();
            assertEquals(200, conn.getResponseCode());
            conn.disconnect();
        }
    }
}
