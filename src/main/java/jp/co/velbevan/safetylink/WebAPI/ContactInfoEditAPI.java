/*
 * Sends edited contact information for the signed-in user to the server and reports the outcome to
 * a listener. SetContactData starts an APITask with the ContactData to save. doInBackground
 * flattens that data and the stored credentials into a form-encoded POST, passing the map through
 * baseAPI.addDefaultPostData. It only checks that the reply is JSON and then returns 0. The rcode
 * is interpreted afterwards in onPostExecute, which either passes on the parsed data and update
 * message, joins the server's field errors into one message, or reports a numeric failure.
 */
package jp.co.velbevan.safetylink.WebAPI;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.model.ContactData;

import org.json.JSONObject;

public class ContactInfoEditAPI extends baseAPI {
    public interface ContactInfoEditListener
    {
        /**
         * On success errInfo is null and data is parsed from the reply. On a validation error,
         * data is the ContactData that was sent, message holds the joined error texts and errInfo
         * is the raw errinfo object.
         */
        public void complete(ContactData data,String message,JSONObject errInfo);
        public void fail(int errorCode);
    }

    // API path
    static String API_PATH = "/apl/userinfoedit.php";

    public ContactInfoEditAPI(Context context)
    {
        super(context);
    }

    public void SetContactData(ContactData data,ContactInfoEditListener listener)
    {
        APITask task = new APITask(listener);
        task.execute(data);
    }

    private class APITask extends BaseTask<ContactData, Integer , Integer> {
        private ContactInfoEditListener _Listener = null;
        private JSONObject _json = null;
        /**
         * Keeps the submitted data so onPostExecute can hand it back when the server rejects the
         * edit.
         */
        private ContactData _data = null;

        public APITask(ContactInfoEditListener listener)
        {
            _Listener = listener;
        }

        @Override
        protected Integer doInBackground(ContactData... table) {
            HttpURLConnection con = null;
            try {
                logAPI("Call api:"+ API_PATH);
                URL url = new URL(Common.shaerdInstance().GetServer() + API_PATH);
                con = (HttpURLConnection)url.openConnection();
                con.setRequestMethod("POST");
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);

                con.setInstanceFollowRedirects(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // Only the first vararg is used, matching the single ContactData passed to
                // execute.
                _data =table[0];
                // Post data
                HashMap<String , String> map = new HashMap<>();
                map.put("userid", Common.shaerdInstance().GetUUID());
                map.put("username", Common.shaerdInstance().GetUserID());
                map.put("familyno", Common.shaerdInstance().GetFamilyNo().toString());
                map.put("userpass", Common.shaerdInstance().GetPassword());

                ContactData data = table[0];
                //Password block
                map.put("chgpass", data.Password);
                map.put("chgpasscnf",data.ConfPassword);

                // Field names are numbered from 1, so Adress[0] is sent as upaddr1 and Adress[2]
                // as upaddr3. A null array here or below throws and is reported as 999 by the
                // generic catch.
                for(int i = 0; i < data.Adress.length; i++)
                {
                    map.put("upaddr"+ String.valueOf(i+1),  String.valueOf(data.Adress[i]));
                }

                //Contact block
                for(int i = 0; i< data.ContactAdress.length; i++)
                {
                    map.put("ucaddr"+ String.valueOf(i+1) ,data.ContactAdress[i]);
                }

                map.put("fami_pass",data.Family_Password);
                map.put("fami_comment",data.Family_coment);

                // Each family member i adds f{i+1}name, f{i+1}paddr and one f{i+1}caddr{idx+1} per
                // contact address; for example, the second member's first contact address is sent
                // as f2caddr1.
                for(int i = 0; i < data.FamilyInfo.length; i++)
                {
                    map.put("f"+String.valueOf(i+1)+"name", data.FamilyInfo[i].Name);
                    map.put("f"+String.valueOf(i+1)+"paddr", String.valueOf(data.FamilyInfo[i].Adress));
                    for(int idx = 0; idx < data.FamilyInfo[i].ContactAdress.length;idx++)
                    {
                        map.put("f"+String.valueOf(i+1)+"caddr"+String.valueOf(idx+1), data.FamilyInfo[i].ContactAdress[idx]);
                    }
                }

                // Called after all edit fields are set, so any entry it puts under an existing key
                // replaces the earlier value in the map.
                baseAPI.addDefaultPostData(map);

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(con.getOutputStream()));
                String paraBody = ConvertRequestParams(map);
                writer.write(paraBody);
                writer.close();

                con.connect();
                final  int resCode = con.getResponseCode();

                // Only a 2xx status has its body read. Any 4xx maps to 600, exactly 500 maps to
                // -99, and everything else maps to 999.
                if (resCode >= 200 && resCode < 300) {
                    InputStreamReader isr = new InputStreamReader(con.getInputStream(), "UTF-8");
                    BufferedReader br = new BufferedReader(isr);

                    // Response data
                    StringBuffer sb = new StringBuffer();
                    String line;
                    while((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();
                    try
                    {
                        // Only JSON syntax is checked here; the rcode is left for onPostExecute.
                        _json = new JSONObject(sb.toString());
                    }catch (Exception ex)
                    {
                        return  700;
                    }
                }else if (resCode >= 400 && resCode < 500) {
                    return 600;
                } else if (resCode == 500) {
                    return -99;
                } else {
                    return 999;
                }

            } catch (MalformedURLException e) {
                return 600;
            } catch (UnknownHostException e) {
                return 600;
            } catch (SocketTimeoutException e) {
                return -99;
            } catch (ConnectException e) {
                return -99;
            } catch (Exception e) {
                Log.d("LoginAPI", String.valueOf(e.getMessage()));
                return 999;
            }
            finally {
                if (con != null)
                    con.disconnect();
            }
            // Reached only after a 2xx reply parsed into _json. The finally block has already
            // disconnected by this point, after the body was fully read.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            if(_Listener == null)
                return;
            // Any JSON access failure in this block, such as a missing rcode or updmsg, is caught
            // by the outer catch and reported as 700.
            try {
                if (integer == 0) {
                    // Because rcode is read here, both the global handling and the listener calls
                    // use the server's own code rather than a remapped one.
                    int retAPI = _json.getInt("rcode");
                    logAPI("Response:" + _json.toString());
                    // handle global errors first
                    if (!isHandleGlobal(retAPI)) {
                        // Now we have response, handle it
                        if (retAPI == 0) {
                            // complete receives the parsed reply and updmsg; if updmsg is absent,
                            // getString throws and the outer catch reports 700 instead.
                            ContactData resp = ContactData.ParseJson(_json);
                            _Listener.complete(resp,_json.getString("updmsg"),null);
                        } else {
                            if (_json.has("errinfo")) {
                                // Example: errinfo {"chgpass":"too short","ucaddr1":"invalid"}
                                // yields "too short\ninvalid", or the reverse depending on the
                                // order keys() returns, because a newline is added only between
                                // entries.
                                String errMesg = "";
                                JSONObject errInfo = _json.getJSONObject("errinfo");
                                //--- create a iterator
                                Iterator keylist = errInfo.keys();
                                //--- Loop
                                while (keylist.hasNext()) {
                                    //--- join all error messages, one per line
                                    String key = keylist.next().toString();
                                    if (errMesg.length() > 0) {
                                        errMesg += "\n";
                                    }
                                    // String.valueOf also accepts non-string values, so a number
                                    // or nested object is joined as its text form.
                                    String fetchedKey = String.valueOf(errInfo.get(key));
                                    errMesg += fetchedKey;
                                }
                                // The rejection goes to complete, not fail, so the listener must
                                // check errInfo to tell a rejected edit from a saved one. It
                                // receives the request data because this reply was not parsed into
                                // ContactData.
                                _Listener.complete(_data,errMesg,_json.getJSONObject("errinfo") );
                            }else{
                                // handle error
                                _Listener.fail(700);
                            }
                        }
                    } else {
                        // Global codes go to the base class's handler, and the listener gets no
                        // callback.
                        handGlobalError(retAPI);
                    }
                } else {
                    // Non-zero codes here come only from doInBackground's HTTP or network mapping,
                    // never from the rcode.
                    _Listener.fail(integer);
                }
            }catch(Exception ex)
            {
                _Listener.fail(700);
            }
        }
    }
}
