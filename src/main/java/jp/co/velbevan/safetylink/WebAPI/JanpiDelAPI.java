/*
 * Sends one POST to the server to delete a single history entry by its ID, and reports the outcome
 * on the UI thread. delJanpi starts an AsyncTask whose background step builds the form body from
 * the saved login in Common plus the given ID. It then reads the JSON reply and folds every
 * outcome into one integer code. onPostExecute routes that code to the listener's complete or
 * fail, or to the shared error dialog in baseAPI.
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

import org.json.JSONObject;

/**
 * じゃんぴの登録履歴を1件削除する
 */
public class JanpiDelAPI extends baseAPI {

    /**
     * complete gets the reply's message text; fail gets only the codes left over once 0 and the
     * common codes -100, -99 and -1 are taken out, that is 100, 600, 700 or 999.
     */
    public interface JanpiDelListener {
        public void complete(String message);
        public void fail(int code);
    }

    private class APITask extends baseAPI.BaseTask<String, Integer, Integer> {

        private JanpiDelListener _Listener;
        /**
         * Set in the background step and read in onPostExecute; code 0 is returned only after it
         * has parsed, so complete can read it.
         */
        private JSONObject _json = null;

        public APITask(JanpiDelListener listener){
            super();
            this._Listener = listener;
        }

        @Override
        protected Integer doInBackground(String... params) {
            HttpURLConnection conn = null;
            try {

                logAPI("Call api:" + API_PATH);

                URL url = new URL(Common.shaerdInstance().GetServer()+ API_PATH);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setInstanceFollowRedirects(true);

                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                final HashMap<String, String> params_body = new HashMap<>();
                params_body.put("userid", Common.shaerdInstance().GetUUID());
                params_body.put("kojinno", Common.shaerdInstance().GetUserID());
                params_body.put("familyno", Common.shaerdInstance().GetFamilyNo().toString());
                params_body.put("userpass", Common.shaerdInstance().GetPassword());
                // params[0] is the ID given to delJanpi; the other keys come from the saved login,
                // and the password is sent as its MD5 through GetPassword.
                params_body.put("JANPI_ID", params[0]);
                addDefaultPostData(params_body);

                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(conn.getOutputStream()));
                writer.write(ConvertRequestParams(params_body));
                writer.close();

                conn.connect();

                // getResponseCode waits for the server's reply, so both timeouts set above apply
                // here.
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
                        // Success (0) and the three codes the common dialog handles pass through
                        // unchanged; any other server code, e.g. 3, becomes 100.
                        if (result == -100 || result == -99 || result == -1 || result == 0) {
                            return result;
                        }
                        return 100;
                    } catch (Exception ex) {
                        // A body that is not JSON or has no integer rcode yields 700.
                        return 700;
                    }
                }
                else if (statusCode >= 400 && statusCode < 500)
                    return 600;
                else if (statusCode == 500)
                    return -99;
            }
            catch(MalformedURLException ex) {
                // A malformed URL or an unknown host shares 600 with HTTP 4xx.
                return 600;
            } catch(UnknownHostException ex) {
                return 600;
            } catch(SocketTimeoutException ex) {
                // Timeouts and refused connections share -99 with HTTP 500, so they show the
                // common communication dialog instead of reaching fail.
                return -99;
            } catch(ConnectException ex) {
                return -99;
            } catch(Exception ex) {
                Log.d("JanpiDelAPI",String.valueOf(ex.getMessage()));
            }
            finally
            {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Reached after a logged exception or an HTTP status outside 2xx, 4xx and 500, such as
            // 503.
            return 999;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // With no listener the result is dropped, including any common error dialog.
            if(_Listener!= null){
                if(result == 0){
                    _Listener.complete(_json.optString("message"));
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

    /**
     * Appended to the server base URL saved in Common.
     */
    static String API_PATH = "/apl/janpiDel.php";

    public JanpiDelAPI(Context context) {
        super(context);
    }

    public void delJanpi(String janpiID, JanpiDelListener listener)
    {
        new APITask(listener).execute(janpiID);
    }
}
