/*
 * Builds the list of messages from the anslist array of a response; ParseJson returns null, not a
 * partial list, if anslist or any required entry field is missing.
 */
package jp.co.velbevan.safetylink.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnswerListData implements Serializable {
	public Boolean Processing     = false;
	public Boolean ProcessingCell = false;
	
	public Integer MessageID   = 0;
	public String  Title	   = "";
	public String  DateTime	   = "";
	public Boolean Accepting   = false;
	public Boolean Unanswered  = false;
	public Boolean AnswerRequestFlg = true;
	
	public static ArrayList<AnswerListData> ParseJson(JSONObject json) {
		ArrayList<AnswerListData> answers = new ArrayList<AnswerListData>();
		
		JSONArray arr;
		try {
			arr = json.getJSONArray("anslist");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				AnswerListData data = new AnswerListData();
				data.MessageID	= obj.getInt("REPORT_ID");
				data.Title		= obj.getString("MESSAGE_TITLE");
				data.DateTime	= obj.getString("SEND_DATETIME");
				// Only the last character is tested: ENDFLG "0" gives Accepting true and "1" gives
				// false, and ANSFLG maps to Unanswered the same way.
				data.Accepting  = obj.getString("ENDFLG").endsWith("0");
				data.Unanswered = obj.getString("ANSFLG").endsWith("0");
				// Left true when the key is absent.
				if (obj.has("ANSWER_REQUEST_FLG")) {
					data.AnswerRequestFlg	= obj.getString("ANSWER_REQUEST_FLG").equals("1");
				}
				
				answers.add(data);
			}
		} catch (Exception ex) {
			answers = null;
		}
		return answers;
	}	
}
