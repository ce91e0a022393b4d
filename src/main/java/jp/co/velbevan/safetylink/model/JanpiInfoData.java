/*
 * Holds a janpi user's personal details read from the data object of a response; every key is
 * required, and ParseJson returns null if any is missing or of the wrong type.
 */
package jp.co.velbevan.safetylink.model;

import org.json.JSONObject;

public class JanpiInfoData {
	public String	Sei		  = "";    //--姓
	public String	Mei       = "";    //--名
	public String	Sei_kana  = "";    //--セイ
	public String	Mei_kana  = "";    //--メイ
	public String Tel       = "";    //--電話番号
	public int Pref      = 0;     //--都道府県
	public String City      = "";    //--市区町村
	public int Sex       = 0;     //--性別
	public String Age       = "";    //--年齢
	public String Email     = "";    //--Eメール

	public static JanpiInfoData ParseJson(JSONObject json) {
		JanpiInfoData jinfo = new JanpiInfoData();

		JSONObject data;
		try {
			data = json.getJSONObject("data");
			jinfo.Sei		= data.getString("SEI");
			jinfo.Mei		= data.getString("MEI");
			jinfo.Sei_kana	= data.getString("SEI_KANA");
			jinfo.Mei_kana	= data.getString("MEI_KANA");
			jinfo.Tel	= data.getString("TEL");	
			// Prefecture and sex are read as numeric codes, while age stays a string as received.
			jinfo.Pref	= data.getInt("PREFECTURE_ID");
			jinfo.City	= data.getString("CITY");
			jinfo.Sex	= data.getInt("SEX");
			jinfo.Age	= data.getString("AGE");
			jinfo.Email	= data.getString("EMAIL");
		} catch (Exception ex) {
			jinfo = null;
		}
		return jinfo;
	}
}
