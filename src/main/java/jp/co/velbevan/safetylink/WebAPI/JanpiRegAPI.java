/*
 * Sends a safety report together with the reporter's profile to the server's report-registration
 * endpoint and reports the outcome to a listener. registJanpi starts an APITask with a JanpiData
 * and a JanpiInfoData, in that order. doInBackground casts the two arguments by position and
 * builds one form-encoded POST from the Common credentials, the report fields and the profile
 * fields. It then turns every outcome into one Integer code. onPostExecute sends code 0 to
 * complete with the reply's rcode, field and message, codes accepted by isHandleGlobal to
 * handGlobalError, and all other codes to fail.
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
import jp.co.velbevan.safetylink.model.JanpiData;
import jp.co.velbevan.safetylink.model.JanpiInfoData;

import org.json.JSONObject;

public class JanpiRegAPI extends baseAPI {

    public interface JanpiRegListener {
        public void complete(int rcode, String field, String message);
        public void fail(int code);
    }

    /**
     * The task takes Object arguments because the report and the profile are different types
     * passed in a single execute call.
     */
    private class APITask extends baseAPI.BaseTask<Object, Integer, Integer> {

        private JanpiRegListener _Listener;
        /**
         * The parsed reply is kept here between the two steps. Code 0 is only returned after this
         * field has been set, so onPostExecute can read it safely in that case.
         */
        private JSONObject _json = null;

        public APITask(JanpiRegListener listener){
            super();
            this._Listener = listener;
        }

        @Override
        protected Integer doInBackground(Object... items) {
            HttpURLConnection conn = null;
            try {

                logAPI("Call api:" + API_PATH);

                URL url = new URL(Common.shaerdInstance().GetServer()+ API_PATH);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // Connect and read each wait at most 5000 ms. A timeout gives -99 through the
                // SocketTimeoutException branch.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setInstanceFollowRedirects(true);

                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                final HashMap<String, String> params_body = new HashMap<>();
                params_body.put("userid", Common.shaerdInstance().GetUUID());
                params_body.put("kojinno", Common.shaerdInstance().GetUserID());
                params_body.put("familyno", Common.shaerdInstance().GetFamilyNo().toString());
                params_body.put("userpass", Common.shaerdInstance().GetPassword());

                //Janpi template Data
                JanpiData data = (JanpiData) items[0];
                // items[0] must be the JanpiData. If the arguments arrive in the other order, the
                // cast throws ClassCastException and the task returns 999.
                params_body.put("REPORT_ID", String.valueOf(data.ReportID));
                params_body.put("USE_TYPE", String.valueOf(data.UseType));
                params_body.put("SAFETY", String.valueOf(data.Safety));
                params_body.put("HOME", String.valueOf(data.Home));
                params_body.put("DAMAGE", String.valueOf(data.Damage));
                params_body.put("SHELTER", String.valueOf(data.Shelter));
                params_body.put("COMMENT", data.Comment);

                //User info data
                JanpiInfoData infoData = (JanpiInfoData) items[1];

                // items[1] supplies the profile, the same ten fields the info-registration request
                // sends. Passing fewer than two arguments throws and gives 999.
                params_body.put("SEI",infoData.Sei);
                params_body.put("MEI",infoData.Mei);
                params_body.put("SEI_KANA",infoData.Sei_kana);
                params_body.put("MEI_KANA",infoData.Mei_kana);
                params_body.put("TEL",infoData.Tel);
                params_body.put("PREFECTURE_ID",String.valueOf(infoData.Pref));
                params_body.put("CITY",infoData.City);
                params_body.put("SEX",String.valueOf(infoData.Sex));
                params_body.put("AGE",infoData.Age);
                params_body.put("EMAIL",infoData.Email);

                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(conn.getOutputStream()));
                // ConvertRequestParams turns the whole map into the request body. The writer uses
                // the platform default charset.
                writer.write(ConvertRequestParams(params_body));
                writer.close();

                conn.connect();

                final int statusCode = conn.getResponseCode();

                if (statusCode >= 200 && statusCode < 300) {
                    InputStreamReader isr = new InputStreamReader(conn.getInputStream(), "UTF-8");
                    BufferedReader br = new BufferedReader(isr);
                    StringBuffer sb = new StringBuffer();
                    String line;
                    // readLine drops line breaks, so a reply spread over several lines is joined
                    // into one string before it is parsed.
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
                            // rcode 1 is also mapped to success. complete still receives 1,
                            // because onPostExecute reads rcode again from _json.
                            return 0;
                        }
                        // An unlisted rcode, for example 3, becomes 100. That goes to fail unless
                        // isHandleGlobal accepts it.
                        return 100;
                    } catch (Exception ex) {
                        // An unparsable body, or a missing integer rcode, gives 700.
                        return 700;
                    }
                }
                else if (statusCode >= 400 && statusCode < 500)
                    return 600;
                else if (statusCode == 500)
                    return -99;
            }
            catch(MalformedURLException ex) {
                // A bad server URL and an unknown host both give 600, which is also the code for
                // 4xx replies.
                return 600;
            } catch(UnknownHostException ex) {
                return 600;
            } catch(SocketTimeoutException ex) {
                return -99;
            } catch(ConnectException ex) {
                return -99;
            } catch(Exception ex) {
                // Any other exception is only logged, so the method reaches the final return 999.
                Log.d("LoginAPI",String.valueOf(ex.getMessage()));
            }
            finally
            {
                // The finally block also runs after the returns inside try, so the connection is
                // released on every path.
                if (conn != null) {
                    conn.disconnect();
                }

            }
            // Also reached for statuses outside 2xx, 4xx and 500, for example 503.
            return 999;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if(_Listener!= null){
                if(result == 0){
                    try {
                        String field = "";
                        // field defaults to an empty string when it is absent. If message is
                        // absent, getString throws and fail(999) is reported.
                        if (_json.has("field")) {
                            field = _json.getString("field");
                        }
                        _Listener.complete(_json.getInt("rcode"), field, _json.getString("message"));
                    }catch(Exception ex){
                        _Listener.fail(999);
                    }
                }
                else if(isHandleGlobal(result)){
                    // Codes accepted by isHandleGlobal go to the base class handler, and this
                    // listener is not called.
                    handGlobalError(result);
                }
                else{
                    _Listener.fail(result);
                }
            }
        }
    }

    static String API_PATH = "/apl/janpiReg.php";

    public JanpiRegAPI(Context context) {
        super(context);
    }

    public void registJanpi(JanpiData data, JanpiInfoData infoData, JanpiRegListener listener)
    {
        // The argument order must match the positional casts in doInBackground: the report first,
        // then the profile.
        new APITask(listener).execute(data,infoData);
    }
}
