/*
 * Parses the dashboard response in four optional sections: option flags, role flags, the latest
 * message with its answers, and the latest janpi report. The option section writes into the object
 * returned by Common.shaerdInstance() rather than into the result. Those flags therefore stay set
 * even when a later section throws and ParseJson returns null. Sections whose key is absent leave
 * their defaults.
 */
package jp.co.velbevan.safetylink.model;

import java.util.ArrayList;

import jp.co.velbevan.safetylink.common.Common;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashbordData {
	public boolean    introduction_se_flg = false;
	public boolean    system_manager_flg  = false;
	public boolean    group_manager_flg   = false;
	public boolean    message_manager_flg = false;
	public boolean    view_manager_flg    = false;
	public String	  REPORT_ID		= "";
	public String     MESSAGE_TITLE	= "";
	public String     SEND_DATETIME = "";
	public String     ANSWER_REQUEST_FLG = "";
	public JSONObject ANSWER				= null;
	public ArrayList<JSONObject> ANSWER_Family = new ArrayList<JSONObject>();
	public JanpiData  janpi					= new JanpiData();

	public static DashbordData ParseJson(JSONObject json) {
		DashbordData dashbord = new DashbordData();
		JSONObject option;
		try {
			if (json.has("option")) {
				JSONObject option_obj = json.getJSONObject("option");
				// Only the string "1" enables a flag; any other value sets it false.
				if (option_obj.has("121"))
					Common.shaerdInstance().Twitter =option_obj.getString("121").equals("1");
				if (option_obj.has("301"))
					Common.shaerdInstance().Janpi = option_obj.getString("301").equals("1");
			}
			
			if (json.has("auth")) {
				option = json.getJSONObject("auth");
				dashbord.introduction_se_flg = option.getBoolean("introduction_se_flg");
				dashbord.system_manager_flg  = option.getBoolean("system_manager_flg");
				dashbord.group_manager_flg   = option.getBoolean("group_manager_flg");
				dashbord.message_manager_flg = option.getBoolean("message_manager_flg");
				dashbord.view_manager_flg    = option.getBoolean("view_manager_flg");
				
			}
			
			// お知らせ取得
			if (json.has("message")) {
				option =json.getJSONObject("message");
				dashbord.REPORT_ID        = option.getString("REPORT_ID");
				dashbord.MESSAGE_TITLE	 = option.getString("MESSAGE_TITLE");
				dashbord.SEND_DATETIME   = option.getString("SEND_DATETIME");
				// Unlike the other message fields, ANSWER_REQUEST_FLG may be absent and then
				// defaults to "1".
				dashbord.ANSWER_REQUEST_FLG = option.optString("ANSWER_REQUEST_FLG","1");
				
				// message_answer is required once message is present. The entry at index
				// GetFamilyNo() becomes ANSWER and all others go to ANSWER_Family in array order,
				// so with index 0 and three entries, entries 1 and 2 are added.
				JSONArray message_answer = json.getJSONArray("message_answer");
				dashbord.ANSWER = message_answer.getJSONObject(Common.shaerdInstance().GetFamilyNo());
				
				for(int t = 0 ;t < message_answer.length();t++){
					if(t != Common.shaerdInstance().GetFamilyNo().intValue()){
						dashbord.ANSWER_Family.add(message_answer.getJSONObject(t));
					}
				}
			}
			
			// じゃんぴ取得
			if (json.has("janpi")) {
				// Fills the JanpiData already created with the result; ReportID and Ext_link are
				// not set here.
				JSONObject jpobj = json.getJSONObject("janpi");
				dashbord.janpi.JanpiID    = jpobj.getString("JANPI_ID");
				dashbord.janpi.UseType    = jpobj.getInt("USE_TYPE");
				dashbord.janpi.Safety     = jpobj.getInt("SAFETY");
				dashbord.janpi.Home       = jpobj.getInt("HOME");
				dashbord.janpi.Damage     = jpobj.getInt("DAMAGE");
				dashbord.janpi.Shelter    = jpobj.getInt("SHELTER");
				dashbord.janpi.Comment    = jpobj.getString("COMMENT");
				dashbord.janpi.InsDate    = jpobj.getString("INSERT_DATETIME");

			}
			
			
		} catch (Exception ex) {
			dashbord = null;
		}
		return dashbord;
	}	
}
