/*
 * Checks the two JSON model parsers behind the safety-status screens, with no server involved.
 * JanpiData.ParseJson turns the "history" array into a list kept in array order.
 * JanpiInfoData.ParseJson reads the personal details under "data" and gives the numeric fields as
 * ints. Both are expected to return null, not a partial result, when a key is missing or holds the
 * wrong type.
 */
package jp.co.velbevan.safetylink;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import jp.co.velbevan.safetylink.model.JanpiData;
import jp.co.velbevan.safetylink.model.JanpiInfoData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class JanpiModelsTest {

    /**
     * org.json accepts this single-quoted JSON. The failure cases below cut or alter this string
     * with replace, so those exact substrings must stay in it.
     */
    private static final String INFO = "{'data':{'SEI':'S','MEI':'M','SEI_KANA':'SK','MEI_KANA':'MK','TEL':'T',"
            + "'PREFECTURE_ID':'13','CITY':'C','SEX':2,'AGE':34,'EMAIL':'E'}}";

    @Test
    public void historyEntriesParsedInOrderAndABrokenOneFailsTheList() throws Exception {
        ArrayList<JanpiData> h = JanpiData.ParseJson(new JSONObject("{'history':["
                + "{'JANPI_ID':'7','SAFETY':0,'HOME':1,'DAMAGE':1,'SHELTER':0,'COMMENT':'c7','INSERT_DATETIME':'d7'},"
                + "{'JANPI_ID':'3','SAFETY':1,'HOME':0,'DAMAGE':0,'SHELTER':1,'COMMENT':'','INSERT_DATETIME':'d3'}]}"));
        assertEquals(2, h.size());
        JanpiData a = h.get(0);
        // The four flags are joined as digits, so SAFETY 0, HOME 1, DAMAGE 1 and SHELTER 0 read as
        // "0110".
        assertEquals("7 0110 c7 d7", a.JanpiID + " " + a.Safety + a.Home + a.Damage + a.Shelter + " " + a.Comment + " " + a.InsDate);
        JanpiData b = h.get(1);
        // An empty COMMENT leaves two spaces between the flags and the date.
        assertEquals("3 1001  d3", b.JanpiID + " " + b.Safety + b.Home + b.Damage + b.Shelter + " " + b.Comment + " " + b.InsDate);

        assertEquals(0, JanpiData.ParseJson(new JSONObject("{'history':[]}")).size());
        // One entry that lacks HOME, DAMAGE and the other keys makes the whole result null, not
        // just a shorter list.
        assertNull(JanpiData.ParseJson(new JSONObject("{'history':[{'JANPI_ID':'1','SAFETY':1}]}")));
        // A missing "history" key also gives null, while an empty array gives an empty list.
        assertNull(JanpiData.ParseJson(new JSONObject("{'rcode':0}")));
    }

    @Test
    public void detailsParsedWithNumbersAsIndicesAndAMissingKeyFails() throws Exception {
        JanpiInfoData d = JanpiInfoData.ParseJson(new JSONObject(INFO));
        assertEquals("S M SK MK T C 34 E", d.Sei + " " + d.Mei + " " + d.Sei_kana + " " + d.Mei_kana + " " + d.Tel
                + " " + d.City + " " + d.Age + " " + d.Email);
        // PREFECTURE_ID arrives as the string '13' but is read as the int 13.
        assertEquals(13, d.Pref);
        assertEquals(2, d.Sex);

        assertNull(JanpiInfoData.ParseJson(new JSONObject(INFO.replace("'CITY':'C',", ""))));
        // A non-numeric SEX fails the whole parse.
        assertNull(JanpiInfoData.ParseJson(new JSONObject(INFO.replace("'SEX':2", "'SEX':'x'"))));
    }
}
