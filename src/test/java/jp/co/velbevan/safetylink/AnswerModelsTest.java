/*
 * Plain JUnit tests of three reply parsers: AnswerListData for the message list, AnswerData for
 * one answer with its family entries, and AnswerRegData for the questions on the answer form. Each
 * test feeds in a JSON reply and checks the mapped fields and the flag rules. It also checks the
 * inputs that make a parser return null instead of a result.
 */
package jp.co.velbevan.safetylink;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;

import jp.co.velbevan.safetylink.model.AnswerData;
import jp.co.velbevan.safetylink.model.AnswerListData;
import jp.co.velbevan.safetylink.model.AnswerRegData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The parsers of the answer replies (the server's field names and flag rules). */
public class AnswerModelsTest {

    /**
     * Lets the JSON be written with single quotes, so the test strings need no escaping.
     */
    private static JSONObject json(String s) throws Exception {
        return new JSONObject(s.replace('\'', '"'));
    }

    @Test
    public void answerListFlags() throws Exception {
        // REPORT_ID comes as a string in one row and a number in the other; the first row has no
        // ANSWER_REQUEST_FLG.
        ArrayList<AnswerListData> list = AnswerListData.ParseJson(json("{'anslist':["
                + "{'REPORT_ID':'7','MESSAGE_TITLE':'a','SEND_DATETIME':'d','ENDFLG':'0','ANSFLG':'0'},"
                + "{'REPORT_ID':8,'MESSAGE_TITLE':'b','SEND_DATETIME':'e','ENDFLG':'1','ANSFLG':'1','ANSWER_REQUEST_FLG':'0'}]}"));
        AnswerListData open = list.get(0);
        AnswerListData closed = list.get(1);
        assertEquals(7, (int) open.MessageID);
        // ENDFLG '0' gives Accepting and ANSFLG '0' gives Unanswered; a missing ANSWER_REQUEST_FLG
        // counts as true, while '0' gives false.
        assertTrue(open.Accepting && open.Unanswered && open.AnswerRequestFlg);
        assertEquals(8, (int) closed.MessageID);
        assertEquals("b", closed.Title);
        assertEquals("e", closed.DateTime);
        assertFalse(closed.Accepting || closed.Unanswered || closed.AnswerRequestFlg);

        // An empty list is valid, but a missing anslist, or a row without title and date, yields
        // null.
        assertEquals(0, AnswerListData.ParseJson(json("{'anslist':[]}")).size());
        assertNull(AnswerListData.ParseJson(json("{'rcode':0}")));
        assertNull(AnswerListData.ParseJson(json("{'anslist':[{'REPORT_ID':1,'ENDFLG':'0','ANSFLG':'0'}]}")));
    }

    @Test
    public void answerTopLevelFieldsAndFamilies() throws Exception {
        // Family entries are read from top-level keys family0, family2 and family7, beside ansinfo
        // rather than inside it.
        AnswerData a = AnswerData.ParseJson(json("{'ansinfo':{'uname':'u','title':'t','mtext':'m','ansdt':'d',"
                + "'tmpfile':'msg/1/f.txt','comment':'c','ANSWER_REQUEST_FLG':'1',"
                + "'ansfact':[{'question':'q1','answer':'a1'}]},"
                + "'imginfo':'ans/p.jpg','sound':'ans/v.m4a','addr':'ad','lat':'1.5','lng':'2.5',"
                + "'family2':{'FNAME':'f2','ANSWERDT':''},'family0':{'FNAME':'f0','ANSWERDT':'x'},'family7':{'FNAME':'no'}}"));
        assertEquals("u|t|m|d|msg/1/f.txt|c", String.join("|", a.UserName, a.MessageTitle, a.Content, a.DateTime,
                a.Attach, a.Coment));
        assertEquals("ans/p.jpg|ans/v.m4a|ad|1.5|2.5", String.join("|", a.Photo, a.Voice, a.Adress, a.lat, a.lon));
        assertEquals("q1", a.Answer.get(0).Question);
        assertEquals("a1", a.Answer.get(0).Answer);
        assertTrue(a.AnswerRequestFlg);
        // Of the three family keys only family0 and family2 are kept, with 0 first and 2 second.
        assertEquals(2, a.Familys.size());
        assertEquals(0, a.Familys.get(0).Number);
        assertEquals("x", a.Familys.get(0).Date);
        assertEquals(2, a.Familys.get(1).Number);
        assertEquals("f2", a.Familys.get(1).Name);

        AnswerData bare = AnswerData.ParseJson(json("{'ansinfo':{'ANSWER_REQUEST_FLG':'0'}}"));
        assertFalse(bare.AnswerRequestFlg);
        // Missing text fields parse to "" rather than null.
        assertEquals("", bare.Attach + bare.Photo + bare.lat);
        // Each of these replies makes the parser return null: no ansinfo at all, an ansfact entry
        // with a question but no answer, and an empty ansinfo beside a family entry holding only
        // FNAME.
        assertNull(AnswerData.ParseJson(json("{'imginfo':'p'}")));
        assertNull(AnswerData.ParseJson(json("{'ansinfo':{'ansfact':[{'question':'q'}]}}")));
        assertNull(AnswerData.ParseJson(json("{'ansinfo':{},'family1':{'FNAME':'f'}}")));
    }

    @Test
    public void questionsStartAtTheirFirstChoice() throws Exception {
        // The single question has two choices, and the parser preselects the first, so
        // SelectedCode and SelectedValue are "5" and "v5" before any user choice.
        AnswerRegData r = AnswerRegData.ParseJson(json("{'ansinfo':{'title':'t','mtext':'m','tmpfile':'',"
                + "'commflg':false,'external_link':3,'items':[{'itemname':'q','factor':["
                + "{'code':'5','value':'v5'},{'code':'6','value':'v6'}]}]}}"));
        assertEquals("t", r.MessageTitle);
        assertFalse(r.ComentFlg);
        assertEquals(3, r.Ext_link);
        AnswerRegData.AnswerItemData q = r.Answers.get(0);
        assertEquals("q", q.Question);
        assertEquals("5", q.SelectedCode);
        assertEquals("v5", q.SelectedValue);
        assertEquals("v6", q.Values()[1]);
        assertEquals("6", q.SelectItems.get(1).Code);

        // A question with no choices yields null, as does an empty item list given without
        // external_link.
        assertNull(AnswerRegData.ParseJson(json("{'ansinfo':{'title':'t','mtext':'m','tmpfile':'','commflg':true,"
                + "'external_link':0,'items':[{'itemname':'q','factor':[]}]}}")));
        assertNull(AnswerRegData.ParseJson(json("{'ansinfo':{'title':'t','mtext':'m','tmpfile':'','commflg':true,"
                + "'items':[]}}")));
    }
}
