/*
 * Robolectric tests for the shared Common settings object. Common is kept as a single instance in
 * a static field, so fresh() clears that field and builds a new one; whatever survives must come
 * from persistent storage and not from memory. The tests check that stored login values survive
 * this reset, and that the localized lists follow the app language, both on a new instance and
 * after refresh().
 */
package jp.co.velbevan.safetylink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.util.LocaleHelper;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    /**
     * Clears the static instance by reflection so the next shaerdInstance() call builds a new
     * object that reloads its stored values.
     */
    private static Common fresh() throws Exception {
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return Common.shaerdInstance();
    }

    @Test
    public void storedLoginSurvivesAndPasswordGoesAsMd5() throws Exception {
        Common c = fresh();
        assertEquals("", c.GetPassword());
        c.SetServer("http://s");
        c.SetPassword("admin1234");
        c.SetFamilyNo(2);
        c = fresh();
        assertEquals("http://s", c.GetServer());
        assertEquals("admin1234", c.GetPasswordOrig());
        // GetPassword returns a hex digest of the stored password, while GetPasswordOrig returns
        // the text as it was set.
        assertEquals("c9b1b25e77091bb1795a4647f89edddf", c.GetPassword());
        assertEquals(2, (int) c.GetFamilyNo());
        assertEquals("0000000018e6137ac2caab16074784a6", Common.md5("jk8ssl"));
    }

    @Test
    public void listsFollowTheLanguage() throws Exception {
        LocaleHelper.change(RuntimeEnvironment.getApplication(), LocaleHelper.LOCALE_ENGLISH);
        Common c = fresh();
        assertEquals("Tokyo", c.PREF_LIST[13]);
        assertEquals("Female", c.SEX_LIST[2]);
        assertEquals("I am in a shelter", c.JANPI_LIST[3]);
        LocaleHelper.change(RuntimeEnvironment.getApplication(), LocaleHelper.LOCALE_JAPAN);
        // An existing instance reloads its lists for the new language only when refresh() is
        // called.
        c.refresh();
        assertEquals("東京都", c.PREF_LIST[13]);
        assertEquals(48, c.PREF_LIST.length);
        assertEquals(4, c.JANPI_LIST.length);
        assertEquals(3, c.SEX_LIST.length);
        assertEquals("日本語", c.LANG_LIST[0]);
    }
}
