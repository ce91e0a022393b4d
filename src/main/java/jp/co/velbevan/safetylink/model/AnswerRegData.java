/*
 * Parses the form a user fills in to answer a message. ParseJson reads title, text, attachment,
 * comment flag and external link from ansinfo, then turns each entry of items into an
 * AnswerItemData whose choices come from its factor array. Every key is required, so one missing
 * key or wrong type makes ParseJson return null. Each item starts with its first choice
 * preselected, and Values gives the choice labels in list order.
 */
package jp.co.velbevan.safetylink.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnswerRegData implements Serializable {
	public int   MessageID       = 0; 
	public int   Ext_link 	     = 0;
	public String MessageTitle   = "";
	public String DateTime		 = "";
	public String Content		 = "";
	public String Attach		 = "";
	public ArrayList<AnswerItemData> Answers	= new ArrayList<AnswerItemData>();
	public boolean ComentFlg	 = true;
	public String Coment		 = "";
	public String Photo          = "";
	public String Voice          = "";
	public boolean SendPos       = false;
	
	public static class AnswerItemData implements Serializable {
		public String                 Question     = "";
		public String                 SelectedCode = "";
		public String								 SelectedValue = "";
		public ArrayList<SelectItemData> SelectItems  = new ArrayList<SelectItemData>();
		
		/**
		 * Returns a new array of Value strings in the same order as SelectItems, so a position
		 * chosen in it maps back to the same SelectItemData.
		 */
		public String[] Values() {
			String[] ret = new String[this.SelectItems.size()];
			for (int i = 0; i < this.SelectItems.size(); i++) {
				ret[i] = this.SelectItems.get(i).Value;
			}
			return ret;
		}
	}
	
	public static class SelectItemData implements Serializable {
		public String	   	         Code          = "";
		public String				 Value         = "";
	}

	public static AnswerRegData ParseJson(JSONObject json) {
		AnswerRegData answer = new AnswerRegData();
		JSONObject ansinfo;
		try {
			ansinfo = json.getJSONObject("ansinfo");
			answer.MessageTitle  = ansinfo.getString("title");
			answer.Content = ansinfo.getString("mtext");
			answer.Attach = ansinfo.getString("tmpfile");
			answer.ComentFlg = ansinfo.getBoolean("commflg");
			answer.Ext_link = ansinfo.getInt("external_link");
			
			JSONArray items = ansinfo.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject itemobj = items.getJSONObject(i);
				AnswerItemData data = new AnswerItemData();
				data.Question = itemobj.getString("itemname");
				JSONArray factors = itemobj.getJSONArray("factor");
				for (int f = 0; f < factors.length(); f++) {
					JSONObject factobj = factors.getJSONObject(f);
					SelectItemData select = new SelectItemData();
					select.Code  = factobj.getString("code");
					select.Value = factobj.getString("value");
					data.SelectItems.add(select);
				}
				
				// An item with an empty factor array throws here, which makes the whole parse
				// return null.
				data.SelectedCode = data.SelectItems.get(0).Code;
				data.SelectedValue = data.SelectItems.get(0).Value;
				
				answer.Answers.add(data);
			}
		} catch (Exception ex) {
			answer = null;
		}
		return answer;
	}	
}
