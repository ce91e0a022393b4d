/*
 * Turns one answer-detail JSON response into an AnswerData. ParseJson reads the required ansinfo
 * object for the message and reply fields, and reads photo, voice, address and coordinates from
 * the top level of the response. It then collects question/answer pairs and any family replies.
 * Fields missing from the response keep their empty-string or default values. Any parsing
 * exception, including a missing ansinfo, makes ParseJson return null instead of a partial object.
 */
package jp.co.velbevan.safetylink.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnswerData implements Serializable {
	public String						 UserName		= "";
	public String				         MessageTitle	= "";
	public String                        DateTime		= "";
	public String				         Content		= "";
	public String				         Attach			= "";
	public ArrayList<QAData>	         Answer			= new ArrayList<QAData>();
	public String                        Photo          = "";
	public String                        Voice          = "";
	public String                        Coment         = "";
	public String                        Adress         = "";
	public String                        lat            = "";
    public String                        lon            = "";
	
	/**
	 * Defaults to true; ParseJson sets it false when ANSWER_REQUEST_FLG is present with any value
	 * other than "1".
	 */
	public Boolean                       AnswerRequestFlg = true;
	public ArrayList<AnswerFamilyData>   Familys        = new ArrayList<AnswerFamilyData>();
	
	public static class QAData implements Serializable {
		public String				Question = "";
		public String				Answer   = "";
	}
	
	public static AnswerData ParseJson(JSONObject json) {
		AnswerData answer = new AnswerData();
		JSONObject ansinfo;
		try {
			ansinfo = json.getJSONObject("ansinfo");
			if (ansinfo.has("uname")) answer.UserName = ansinfo.getString("uname");
			if (ansinfo.has("title")) answer.MessageTitle  = ansinfo.getString("title");
			if (ansinfo.has("mtext")) answer.Content = ansinfo.getString("mtext");
			if (ansinfo.has("ansdt")) answer.DateTime = ansinfo.getString("ansdt");
			if (ansinfo.has("tmpfile")) answer.Attach = ansinfo.getString("tmpfile");
			if (ansinfo.has("comment")) answer.Coment = ansinfo.getString("comment");
			if (ansinfo.has("ANSWER_REQUEST_FLG")) answer.AnswerRequestFlg = ansinfo.getString("ANSWER_REQUEST_FLG").equals("1");
			// These five values come from the top level of the response, not from ansinfo.
			if (json.has("imginfo")) answer.Photo = json.getString("imginfo");
			if (json.has("sound"))   answer.Voice = json.getString("sound");
			if (json.has("addr"))    answer.Adress = json.getString("addr");
			if (json.has("lat"))    answer.lat = json.getString("lat");
			if (json.has("lng"))    answer.lon = json.getString("lng");
			
			
			//回答内容取得
			if (ansinfo.has("ansfact")) {
				// Each ansfact entry must carry both question and answer; one missing key throws
				// and makes the whole result null.
				JSONArray arr = ansinfo.getJSONArray("ansfact");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject qaobj = arr.getJSONObject(i);
					QAData qa = new QAData();
					qa.Question = qaobj.getString("question");
					qa.Answer   = qaobj.getString("answer");
					answer.Answer.add(qa);
				}
			}
			
			// 家族安否取得
			for (int i = 0; i < 7; i++) {
				if (json.has("family" + i)) {
					JSONObject fmobj = json.getJSONObject("family" + i);
					AnswerFamilyData data = new AnswerFamilyData();
					data.Number = i;
					data.Name   = fmobj.getString("FNAME");
					data.Date   = fmobj.getString("ANSWERDT");
					answer.Familys.add(data);
				}
			}

		} catch (Exception ex) {
			answer = null;
		}
		return answer;
	}
	
	public static class AnswerFamilyData implements Serializable {
		public int    Number  = 0;
		public String Name    = "";
		public String Date    = "";
	}
}
