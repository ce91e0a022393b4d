package jp.co.velbevan.safetylink;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.velbevan.safetylink.util.LocaleHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void launcherShowsLoginForm() {
        LocaleHelper.setLocale(RuntimeEnvironment.getApplication(), LocaleHelper.LOCALE_ENGLISH);
        Login login = Robolectric.buildActivity(Login.class).setup().get();

        assertNull(shadowOf(login).getNextStartedActivity());
        for (int id : new int[]{R.id.txtServer, R.id.txtUserID, R.id.txtPassword, R.id.btnLogin}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
        assertEquals("Server URL", ((EditText) login.findViewById(R.id.txtServer)).getHint().toString());
    }
}
