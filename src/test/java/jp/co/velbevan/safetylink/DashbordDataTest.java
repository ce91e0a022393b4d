/*
 * Unit-tests DashbordData.ParseJson on hand-built JSON without a server. With the family number
 * set to 1, the message's answer at index 1 becomes the own answer, and the others stay family
 * answers in order. Options update the shared Common flags. Absent parts fall back to empty
 * values, and an incomplete role set or a message without answers yields null.
 */
package jp.co.velbevan.safetylink;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.model.DashbordData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DashbordDataTest {

    /**
     * All five role flags, with only the message manager set.
     */
    private static final String AUTH = "\"auth\":{\"introduction_se_flg\":false,\"system_manager_flg\":false,"
            + "\"group_manager_flg\":false,\"message_manager_flg\":true,\"view_manager_flg\":false}";
    /**
     * Three answers, so family number 1 selects B and leaves A and C as family.
     */
    private static final String MESSAGE = "\"message\":{\"REPORT_ID\":\"101\",\"MESSAGE_TITLE\":\"t\",\"SEND_DATETIME\":\"d\"},"
            + "\"message_answer\":[{\"NAME\":\"A\",\"ANSWER\":\"0\"},{\"NAME\":\"B\",\"ANSWER\":\"1\"},{\"NAME\":\"C\",\"ANSWER\":\"0\"}]";

    private static DashbordData parse(String body) throws Exception {
        // Wraps the fragments into one object, so tests can combine AUTH, MESSAGE and option
        // entries freely.
        return DashbordData.ParseJson(new JSONObject("{" + body + "}"));
    }

    @Test
    public void rolesOptionsAndFamilyAnswers() throws Exception {
        // logged in as family member 1: entry 1 is the own answer, the others the family's in order
        Common.shaerdInstance().SetFamilyNo(1);
        // The two option entries set the shared Twitter and Janpi flags that are checked below.
        DashbordData d = parse("\"option\":{\"121\":\"0\",\"301\":\"1\"}," + AUTH + "," + MESSAGE);
        assertTrue(d.message_manager_flg);
        assertFalse(d.system_manager_flg || d.group_manager_flg || d.view_manager_flg || d.introduction_se_flg);
        assertFalse(Common.shaerdInstance().Twitter);
        assertTrue(Common.shaerdInstance().Janpi);
        assertEquals("101", d.REPORT_ID);
        // The request flag comes out as "1", which is the ANSWER value of B, the entry picked as
        // the user's own.
        assertEquals("1", d.ANSWER_REQUEST_FLG);
        assertEquals("B", d.ANSWER.getString("NAME"));
        assertEquals(2, d.ANSWER_Family.size());
        assertEquals("A", d.ANSWER_Family.get(0).getString("NAME"));
        assertEquals("C", d.ANSWER_Family.get(1).getString("NAME"));

        // no message, no janpi: the empty defaults the dashboard tests for; options absent stay as they were
        d = parse(AUTH);
        assertEquals("", d.REPORT_ID);
        assertEquals("", d.janpi.InsDate);
        // Janpi is still true from the first parse, since this body has no option object to reset
        // it.
        assertTrue(Common.shaerdInstance().Janpi);

        // an incomplete role set or a message without its answers is not a dashboard
        assertNull(parse("\"auth\":{\"system_manager_flg\":true}"));
        assertNull(parse(AUTH + ",\"message\":{\"REPORT_ID\":\"1\",\"MESSAGE_TITLE\":\"t\",\"SEND_DATETIME\":\"d\"}"));
    }
}
