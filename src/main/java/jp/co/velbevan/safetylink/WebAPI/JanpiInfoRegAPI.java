/*
 * Posts the current user's profile to the server's info-registration endpoint and reports the
 * outcome to a listener. registJanpiInfo starts an APITask with one JanpiInfoData. Its
 * doInBackground sends a form-encoded POST made of the Common credentials and the profile fields,
 * reads the reply, and turns every outcome into one Integer code. onPostExecute then sends code 0
 * to complete, codes that isHandleGlobal accepts to handGlobalError, and all other codes to fail.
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
import jp.co.velbevan.safetylink.model.JanpiInfoData;

import org.json.JSONObject;

public class JanpiInfoRegAPI extends baseAPI {

    /**
     * complete receives the server's own rcode, which can be 0 or 1. fail receives the task's
     * mapped code, such as 600, 700 or 999.
     */
    public interface JanpiInfoReListener {
        public void complete(int rcode, String field, String message);
        public void fail(int code);
    }

    private class APITask extends baseAPI.BaseTask<JanpiInfoData, Integer, Integer> {

        private JanpiInfoReListener _Listener;
        /**
         * doInBackground writes the parsed reply here and onPostExecute reads it. A result of 0 is
         * only returned after this field has been set.
         */
        private JSONObject _json = null;

        public APITask(JanpiInfoReListener listener){
            super();
            this._Listener = listener;
        }

        @Override
        protected Integer doInBackground(JanpiInfoData... params) {
            HttpURLConnection conn = null;
            try {

                logAPI("Call api:" + API_PATH);

                URL url = new URL(Common.shaerdInstance().GetServer()+ API_PATH);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // The connect wait and the read wait are each limited to 5000 ms. Either timeout
                // ends in the SocketTimeoutException branch and gives -99.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setInstanceFollowRedirects(true);

                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                final HashMap<String, String> params_body = new HashMap<>();
                params_body.put("userid", Common.shaerdInstance().GetUUID());
                params_body.put("kojinno", Common.shaerdInstance().GetUserID());
                params_body.put("familyno", Common.shaerdInstance().GetFamilyNo().toString());
                params_body.put("userpass", Common.shaerdInstance().GetPassword());

                // Only the first argument is used. If none is passed, this line throws and the
                // task returns 999.
                JanpiInfoData data = params[0];

                params_body.put("SEI",data.Sei);
                params_body.put("MEI",data.Mei);
                params_body.put("SEI_KANA",data.Sei_kana);
                params_body.put("MEI_KANA",data.Mei_kana);
                params_body.put("TEL",data.Tel);
                params_body.put("PREFECTURE_ID",String.valueOf(data.Pref));
                params_body.put("CITY",data.City);
                params_body.put("SEX",String.valueOf(data.Sex));
                params_body.put("AGE",data.Age);
                params_body.put("EMAIL",data.Email);

                addDefaultPostData(params_body);

                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(conn.getOutputStream()));
                // The OutputStreamWriter is given no charset, so the body is written in the
                // platform default charset.
                writer.write(ConvertRequestParams(params_body));
                writer.close();

                conn.connect();

                final int statusCode = conn.getResponseCode();

                if (statusCode >= 200 && statusCode < 300) {
                    InputStreamReader isr = new InputStreamReader(conn.getInputStream(), "UTF-8");
                    BufferedReader br = new BufferedReader(isr);
                    StringBuffer sb = new StringBuffer();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();
                    //返却値を判定
                    try {
                        _json = new JSONObject(sb.toString());
                        int result = _json.getInt("rcode");
                        logAPI("Response:" + _json.toString());
                        // Global error codes are passed through unchanged
                        if (result == -100 || result == -99 || result == -1) {
                            return result;
                        } else if (result == 0) {
                            return 0;
                        } else if (result == 1) {
                            // rcode 1 is also treated as success. onPostExecute rereads rcode from
                            // _json, so complete still receives 1.
                            return 0;
                        }
                        // Any other rcode, for example 5, becomes 100.
                        return 100;
                    } catch (Exception ex) {
                        // A body that is not JSON, or that has no integer rcode, gives 700.
                        return 700;
                    }
                }
                else if (statusCode >= 400 && statusCode < 500)
                    return 600;
                else if (statusCode == 500)
                    return -99;
            }
            catch(MalformedURLException ex) {
                // A malformed server URL and an unknown host both give 600, the same code as a 4xx
                // reply.
                return 600;
            } catch(UnknownHostException ex) {
                return 600;
            } catch(SocketTimeoutException ex) {
                return -99;
            } catch(ConnectException ex) {
                return -99;
            } catch(Exception ex) {
                // Other failures are only logged, so control falls through to return 999.
                Log.d("LoginAPI",String.valueOf(ex.getMessage()));
            }
            finally
            {
                // This runs on every path, including the returns inside try.
                if (conn != null) {
                    conn.disconnect();
                }

            }
            // Reached after a logged exception or after a status outside 2xx, 4xx and 500, for
            // example 503.
            return 999;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if(_Listener!= null){
                if(result == 0){
                    try {
                        // field is optional in the reply and defaults to an empty string. A
                        // missing message makes getString throw, which ends in fail(999).
                        String field = "";
                        if (_json.has("field")) {
                            field = _json.getString("field");
                        }
                        _Listener.complete(_json.getInt("rcode"), field, _json.getString("message"));

                    }catch(Exception ex){
                        _Listener.fail(999);
                    }

                }
                else if(isHandleGlobal(result)){
                    handGlobalError(result);
                }
                else{
                    _Listener.fail(result);
                }
            }
        }
    }

    static String API_PATH = "/apl/janpi_infoReg.php";

    public JanpiInfoRegAPI(Context context) {
        super(context);
    }

    public void registJanpiInfo(JanpiInfoData data, JanpiInfoReListener listener)
    {
        new APITask(listener).execute(data);
    }

}
