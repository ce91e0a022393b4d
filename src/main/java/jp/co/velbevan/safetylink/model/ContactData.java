/*
 * Holds a user's editable contact profile: name and reading, a password pair, three prefecture
 * ids, six contact addresses, and six family members, each with a prefecture id and three
 * addresses. The constructor fills every array slot with 0, an empty string or a new Family, so no
 * slot starts null. ParseJson fills an instance from a usrinfo response and returns null on any
 * exception. copyData makes an independent copy.
 */
package jp.co.velbevan.safetylink.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactData {
	public String   UserID            = "";
	public String   Name              = "";
	public String   NameKana          = "";
	public String   Password          = "";
	public String   ConfPassword      = "";
	public int[]    Adress            = new int[3];
	public int      ContactAdressOption = 0;
	public String[] ContactAdress     = new String[6];
	public String   Section           = "";
	public String   Post              = "";
	public int                       FamilyOption = 0;	
	public String                    Family_Password = "";
	public String                    Family_coment   = "";
	public Family[]                  FamilyInfo      = new Family[6];
	
	public ContactData() {
		Adress[0]        = 0;
		Adress[1]        = 0;
		Adress[2]        = 0;
		ContactAdress[0] = "";
		ContactAdress[1] = "";
		ContactAdress[2] = "";
		ContactAdress[3] = "";
		ContactAdress[4] = "";
		ContactAdress[5] = "";
		for (int i = 0; i < FamilyInfo.length; i++) {
			FamilyInfo[i] = new Family();
		}
	}

	/**
	 * A non-static inner class, so each Family belongs to the ContactData that created it;
	 * ContactData's constructor creates all six.
	 */
	public class Family {
		public String   Name = "";
		public int      Adress = 0;
		public String[] ContactAdress = new String[3];
		
		public Family() {
			Name = "";
			Adress = 0;
			ContactAdress[0] = "";
			ContactAdress[1] = "";
			ContactAdress[2] = "";
		}
	}

	/**
	 * Copies field by field into a new ContactData whose arrays its constructor already allocated,
	 * so changing the copy's arrays or Family entries leaves this object unchanged; String values
	 * are shared because they are immutable.
	 */
	public ContactData copyData() {
		ContactData data = new ContactData();
		data.UserID = this.UserID;
		data.Name = this.Name;
		data.NameKana = this.NameKana;
		data.Password = this.Password;
		data.ConfPassword = this.ConfPassword;
		for (int i = 0; i < this.Adress.length; i++) {
			data.Adress[i] = this.Adress[i];
		}
		
		data.ContactAdressOption = this.ContactAdressOption;
		for (int i = 0; i < this.ContactAdress.length; i++) {
			data.ContactAdress[i] = this.ContactAdress[i];
		}
		
		data.Section = this.Section;
		data.Post    = this.Post;
		data.FamilyOption = this.FamilyOption;
		data.Family_Password = this.Family_Password;
		data.Family_coment = this.Family_coment;
		
		for (int i = 0; i < this.FamilyInfo.length; i++) {
			data.FamilyInfo[i].Name = this.FamilyInfo[i].Name;
			data.FamilyInfo[i].Adress = this.FamilyInfo[i].Adress;
			for (int j = 0; j < this.FamilyInfo[i].ContactAdress.length; j++) {
				data.FamilyInfo[i].ContactAdress[j] = this.FamilyInfo[i].ContactAdress[j];
			}
		}
		return data;
	}

	public static ContactData ParseJson(JSONObject json) {
		ContactData contact = new ContactData();
		JSONObject usrinfo;
		try {
			usrinfo = json.getJSONObject("usrinfo");
			contact.UserID = usrinfo.getString("KOJIN_NO");
			contact.Name = usrinfo.getString("NAME");
			contact.NameKana  = usrinfo.getString("HURIGANA");
			contact.Section = usrinfo.getString("BELONG");
			contact.Post    = usrinfo.getString("POSITION");
			// ENT_PREF is read only when it is a JSON object, and any other value leaves all three
			// prefecture ids at 0; keys address1 to address3 fill slots 0 to 2.
			if (usrinfo.get("ENT_PREF").getClass() == JSONObject.class){
				JSONObject ent_pref =usrinfo.getJSONObject("ENT_PREF");
				for (int i = 0; i < contact.Adress.length; i++) {
					if (ent_pref.has("address" + (i + 1))) {
						JSONObject aditem = ent_pref.getJSONObject("address" + (i + 1));
						contact.Adress[i] = aditem.getInt("prefid");
					}
				}
			}
			
			
			// optmail and optfami are read from the top level of the response, not from usrinfo.
			contact.ContactAdressOption = json.getInt("optmail");
			JSONArray items = usrinfo.getJSONArray("ENT_MAIL");
			for (int i = 0; i < items.length(); i++) {
				// More than six ENT_MAIL entries run past the array and make the whole parse
				// return null; fewer leave the remaining slots empty.
				contact.ContactAdress[i] = items.getString(i);
			}
			contact.FamilyOption = json.getInt("optfami");
		
			//空の場合は配列になるため、オブジェクトの場合のみ処理
			if (usrinfo.get("FMLY_INFO").getClass() == JSONObject.class){
				JSONObject families = usrinfo.getJSONObject("FMLY_INFO");
				for (int i = 0; i < contact.FamilyInfo.length; i++) {
					// Keys are one-based, so family1 fills FamilyInfo[0]; a MAILST array longer
					// than three likewise ends the parse with null.
					if (families.has("family" + (i + 1))) {
						JSONObject fmitem = families.getJSONObject("family" + (i + 1));
						contact.FamilyInfo[i].Name = fmitem.getString("NAME");
						contact.FamilyInfo[i].Adress    = fmitem.getInt("PREFECTURE_ID");
						JSONArray mails = fmitem.getJSONArray("MAILST");
						for (int j = 0; j < mails.length(); j++) {
							contact.FamilyInfo[i].ContactAdress[j] = mails.getString(j);
						}
					}
				}
			}

			contact.Family_Password = usrinfo.getString("FAMILY_PASSWORD");
			contact.Family_coment = usrinfo.getString("FAMILY_COMMENT");
		} catch (Exception ex) {
			contact = null;
		}
		return contact;
	}	
}
