/*
 * Fetches the signed-in user's contact information from the server in a background task and hands
 * it to a listener. GetContactData starts an APITask. Its doInBackground posts the stored
 * credentials and reads the JSON reply. It folds the HTTP status, any network failure or the
 * reply's rcode into one integer, and keeps the parsed reply in _json. onPostExecute then turns
 * code 0 into ContactData; other codes go either to the base class's global handler or to the
 * listener's fail.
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

import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.model.ContactData;

import org.json.JSONObject;

public class ContactInfoAPI extends baseAPI {
    /**
     * Callback for the outcome: complete receives the parsed data, and fail receives one of the
     * integer codes produced in doInBackground, such as 600, -99, 700 or 999.
     */
    public interface ContactDataListener
    {
        public void complete(ContactData data);
        public void fail(int errorCode);
    }
    // API path
    static String API_PATH = "/apl/userinfos.php";

    public ContactInfoAPI(Context context)
    {
        super(context);
    }

    public void GetContactData(ContactDataListener listener)
    {
        APITask task = new APITask(listener);
        // doInBackground never reads the empty-string argument; every request value comes from
        // Common.
        task.execute("");
    }

    private class APITask extends BaseTask<String, Integer , Integer> {
        private ContactDataListener _Listener = null;
        /**
         * Written by doInBackground and read by onPostExecute; it stays null unless a 2xx reply
         * parsed as JSON.
         */
        private JSONObject _json = null;

        public APITask(ContactDataListener listener)
        {
            _Listener = listener;
        }

        @Override
        protected Integer doInBackground(String... strings) {
            HttpURLConnection con = null;
            try {
                logAPI("Call api:" + API_PATH);
                URL url = new URL(Common.shaerdInstance().GetServer() + API_PATH);
                con = (HttpURLConnection)url.openConnection();
                con.setRequestMethod("POST");
                // Both limits are 5000 ms, and a timeout raises SocketTimeoutException, which is
                // reported as -99 below.
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);

                con.setInstanceFollowRedirects(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // Post data
                HashMap<String , String> map = new HashMap<>();
                map.put("userid", Common.shaerdInstance().GetUUID());
                map.put("kojinno", Common.shaerdInstance().GetUserID());
                map.put("familyno", Common.shaerdInstance().GetFamilyNo().toString());
                map.put("userpass", Common.shaerdInstance().GetPassword());

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(con.getOutputStream()));
                String paraBody = ConvertRequestParams(map);
                writer.write(paraBody);
                writer.close();

                con.connect();
                final  int resCode = con.getResponseCode();

                // Only a 2xx status has its body read. Any 4xx maps to 600, exactly 500 maps to
                // -99, and everything else, such as 501, maps to 999.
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
                    try {
                        _json = new JSONObject(sb.toString());
                        int retAPI = _json.getInt("rcode");
                        logAPI("Response:" + _json.toString());
                        // success and known error codes are passed through as is
                        if ((retAPI == -100) || (retAPI == -99)
                                || (retAPI == -1)
                                || (retAPI == 0)) {
                            return  retAPI;
                        }
                        // any other result code
                        return 100;
                    }catch (Exception ex)
                    {
                        // Reached when the body is not JSON or has no integer rcode.
                        return 700;
                    }
                }else if (resCode >= 400 && resCode < 500) {
                    return 600;
                } else if (resCode == 500) {
                    return -99;
                } else {
                    return 999;
                }

            } catch (MalformedURLException e) {
                // Bad URLs and unresolvable hosts share code 600 with 4xx replies, while timeouts
                // and refused connections share -99 with status 500.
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
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Call listener here
            if (_Listener == null)
            {
                // With no listener the result is dropped, including codes the global handler would
                // otherwise take.
                return;
            }
            if (integer == 0)
            {
                // _json is non-null here because 0 is only returned after it parsed. A null from
                // ParseJson is reported as 700, the same code as an unparseable reply.
                ContactData resp = ContactData.ParseJson(_json);
                if( resp != null)
                    _Listener.complete(resp);
                else
                    _Listener.fail(700);
            } else if (isHandleGlobal(integer)) {
                handGlobalError(integer);
            }  else {
                _Listener.fail(integer);
            }
        }
    }
}
