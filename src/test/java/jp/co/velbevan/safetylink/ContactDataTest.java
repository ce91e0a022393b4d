/*
 * Tests for the contact data model and the two contact web calls. ParseJson is fed a reply
 * template whose prefecture and family parts are filled in per case. The tests check how numbered
 * fields land in fixed zero-based slots, what empty or malformed input gives, and that copyData
 * copies deeply. The last test fetches the real data from the stub server with ContactInfoAPI,
 * edits a copy, and sends it with ContactInfoEditAPI. A valid edit is stored and returned with the
 * server's message; invalid values come back as field-keyed errors.
 */
package jp.co.velbevan.safetylink;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import jp.co.velbevan.safetylink.WebAPI.ContactInfoAPI;
import jp.co.velbevan.safetylink.WebAPI.ContactInfoEditAPI;
import jp.co.velbevan.safetylink.model.ContactData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ContactDataTest extends ContactScreens {

    /**
     * The template has two format slots, one for ENT_PREF and one for FMLY_INFO; org.json accepts
     * the single quotes.
     */
    private static final String REPLY = "{'rcode':0,'optmail':1,'optfami':1,'usrinfo':{'KOJIN_NO':'u1','NAME':'N',"
            + "'HURIGANA':'K','BELONG':'B','POSITION':'P','ENT_PREF':%s,'ENT_MAIL':['a@x.jp','b@x.jp'],"
            + "'FMLY_INFO':%s,'FAMILY_PASSWORD':'fp','FAMILY_COMMENT':'fc'}}";

    @Test
    public void parsesSlotsFromOneAndLeavesEmptyFormsAtTheirDefaults() throws Exception {
        ContactData d = ContactData.ParseJson(new JSONObject(String.format(REPLY,
                "{'address1':{'prefid':13},'address3':{'prefid':47}}",
                "{'family2':{'NAME':'F2','PREFECTURE_ID':27,'MAILST':['f2@x.jp']},"
                        + "'family6':{'NAME':'F6','PREFECTURE_ID':1,'MAILST':['','','f6@x.jp']}}")));
        // address1 and address3 fill slots 0 and 2; the missing address2 leaves slot 1 at 0.
        assertArrayEquals(new int[]{13, 0, 47}, d.Adress);
        // Six mail slots: the two sent addresses fill the first two, and the rest stay empty
        // strings.
        assertEquals("[a@x.jp, b@x.jp, , , , ]", Arrays.toString(d.ContactAdress));
        assertEquals(1, d.ContactAdressOption);
        // familyN goes to slot N-1, so the absent family1 keeps an empty name, family2 lands in
        // slot 1 and family6 in slot 5.
        assertEquals("", d.FamilyInfo[0].Name);
        assertEquals("F2", d.FamilyInfo[1].Name);
        assertEquals(27, d.FamilyInfo[1].Adress);
        assertEquals("f2@x.jp", d.FamilyInfo[1].ContactAdress[0]);
        assertEquals("F6", d.FamilyInfo[5].Name);
        assertEquals("f6@x.jp", d.FamilyInfo[5].ContactAdress[2]);
        assertEquals("fp", d.Family_Password);
        assertEquals("B", d.Section);

        // Empty arrays in place of objects leave every slot at its default: zero prefectures and
        // empty names.
        ContactData empty = ContactData.ParseJson(new JSONObject(String.format(REPLY, "[]", "[]")));
        assertArrayEquals(new int[3], empty.Adress);
        assertEquals("", empty.FamilyInfo[0].Name);
        // A reply without BELONG parses to null rather than to partial data.
        assertNull(ContactData.ParseJson(new JSONObject(String.format(REPLY, "[]", "[]").replace("'BELONG':'B',", ""))));
        // a seventh family entry has no slot and is passed over
        assertEquals("F6", ContactData.ParseJson(new JSONObject(String.format(REPLY, "[]",
                "{'family6':{'NAME':'F6','PREFECTURE_ID':1,'MAILST':[]},'family7':{'NAME':'F7','PREFECTURE_ID':1,'MAILST':[]}}")))
                .FamilyInfo[5].Name);
    }

    @Test
    public void copyHasItsOwnArraysAndFamilyEntries() throws Exception {
        ContactData d = ContactData.ParseJson(new JSONObject(String.format(REPLY, "{'address2':{'prefid':5}}",
                "{'family1':{'NAME':'F1','PREFECTURE_ID':3,'MAILST':['f1@x.jp']}}")));
        ContactData c = d.copyData();
        assertEquals(5, c.Adress[1]);
        assertEquals("b@x.jp", c.ContactAdress[1]);
        assertEquals("F1", c.FamilyInfo[0].Name);
        assertEquals("f1@x.jp", c.FamilyInfo[0].ContactAdress[0]);
        // Changing every array and family entry of the copy must leave the original untouched,
        // which proves none of them is shared.
        c.Adress[1] = 9;
        c.ContactAdress[1] = "z";
        c.FamilyInfo[0].Name = "Z";
        c.FamilyInfo[0].ContactAdress[0] = "z";
        assertEquals(5, d.Adress[1]);
        assertEquals("b@x.jp", d.ContactAdress[1]);
        assertEquals("F1", d.FamilyInfo[0].Name);
        assertEquals("f1@x.jp", d.FamilyInfo[0].ContactAdress[0]);
    }

    @Test
    public void editSendsEachSlotUnderItsFieldNameAndReturnsErrinfo() throws Exception {
        Dashbord dash = login("u1001", "pass1001");
        ContactData[] got = new ContactData[1];
        // fail throws, so a failed request ends the test instead of leaving got empty until the
        // timeout.
        new ContactInfoAPI(dash).GetContactData(new ContactInfoAPI.ContactDataListener() {
            public void complete(ContactData data) { got[0] = data; }
            public void fail(int code) { throw new AssertionError(code); }
        });
        waitUntil(() -> got[0] != null);

        // The copy is edited so the fetched data stays as the server sent it.
        ContactData d = got[0].copyData();
        d.Adress[2] = 47;
        d.ContactAdress[5] = "six@x.jp";
        d.FamilyInfo[5].Name = "F6";
        d.FamilyInfo[5].Adress = 40;
        d.FamilyInfo[5].ContactAdress[2] = "f6c3@x.jp";
        Object[] res = edit(dash, d);
        // On success the error info is null and the returned data holds the new values.
        assertNull(res[2]);
        assertEquals("登録情報を更新しました", res[1]);
        assertEquals("six@x.jp", ((ContactData) res[0]).ContactAdress[5]);
        JSONObject u = user("u1001");
        assertEquals(47, u.getJSONArray("prefs").getInt(2));
        assertEquals("six@x.jp", u.getJSONArray("mails").getString(5));
        // The server keys family entries by number, so slot 5 is stored as "6".
        JSONObject f6 = u.getJSONObject("family").getJSONObject("6");
        assertEquals(40, f6.getInt("pref"));
        assertEquals("f6c3@x.jp", f6.getJSONArray("mails").getString(2));

        d.ContactAdress[1] = "bad";
        d.FamilyInfo[5].ContactAdress[0] = "bad";
        res = edit(dash, d);
        // On a validation error the same object is handed back, and each error is keyed by a
        // one-based name: mail slot 1 becomes ucaddr2, family slot 5's first mail becomes
        // f6caddr1.
        assertSame(d, res[0]);
        JSONObject err = (JSONObject) res[2];
        assertEquals(2, err.length());
        // The message joins the error texts with newlines, in this order.
        assertEquals(err.getString("ucaddr2") + "\n" + err.getString("f6caddr1"), res[1]);
    }

    /** ContactInfoEditAPI's reply: data, message, errinfo. */
    private static Object[] edit(Dashbord dash, ContactData d) {
        // A fourth entry marks completion, because data, message and error info may each be null
        // when the reply arrives.
        Object[] res = new Object[4];
        new ContactInfoEditAPI(dash).SetContactData(d, new ContactInfoEditAPI.ContactInfoEditListener() {
            public void complete(ContactData data, String message, JSONObject errInfo) {
                res[0] = data;
                res[1] = message;
                res[2] = errInfo;
                res[3] = true;
            }
            public void fail(int code) { throw new AssertionError(code); }
        });
        waitUntil(() -> res[3] != null);
        return res;
    }
}
