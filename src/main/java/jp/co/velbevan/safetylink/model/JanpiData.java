/*
 * Holds one janpi safety report. ParseJson builds the report history from the history array and
 * returns null if any entry lacks a field or is not a JSON object.
 */
package jp.co.velbevan.safetylink.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JanpiData implements Serializable {
	public String	Comment			  = "";
	public int		Damage       	  = 0;
	public int		Home			  = 0;
	public String	InsDate			  = "";
	public String	JanpiID			  = "";
	public int		ReportID		  = 0;
	public int		Safety           = 0;
	public int		Shelter          = 0;
    public int		UseType 		  = 0; // 利用者タイプ

	public int Ext_link = 0;
	
	/**
	 * Entries keep history order; ReportID, UseType and Ext_link stay 0 because no key is read for
	 * them.
	 */
	public static ArrayList<JanpiData> ParseJson(JSONObject json) {
		ArrayList<JanpiData> logs = new ArrayList<JanpiData>();
		JSONArray itemlist;

		try {
			itemlist = json.getJSONArray("history");
			for (int i = 0; i < itemlist.length(); i++) {
				// The cast throws for a non-object element, which is caught and yields null.
				JSONObject item = (JSONObject)itemlist.get(i);
				JanpiData jinfo = new JanpiData();
				jinfo.JanpiID    = item.getString("JANPI_ID");    // じゃんぴID
				jinfo.Safety     = item.getInt("SAFETY");         // 自身の状況
				jinfo.Home       = item.getInt("HOME");           // 帰宅状況
				jinfo.Damage     = item.getInt("DAMAGE");         // 自宅・住居の被害状況
				jinfo.Shelter    = item.getInt("SHELTER");        // 避難状況
				jinfo.Comment    = item.getString("COMMENT");     // コメント
				jinfo.InsDate    = item.getString("INSERT_DATETIME"); // 登録日時
				logs.add(jinfo);
			}
		} catch (Exception ex) {
			logs = null;
		}
		return logs;
	}
	
}
