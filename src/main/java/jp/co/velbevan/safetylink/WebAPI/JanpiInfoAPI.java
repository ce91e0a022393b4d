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
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.model.JanpiData;
import jp.co.velbevan.safetylink.model.JanpiInfoData;

import org.json.JSONObject;

/**
 * じゃんぴの個人情報と登録履歴を取得する
 */
public class JanpiInfoAPI extends baseAPI {

    public interface JanpiInfoListener {
        public void complete(JanpiInfoData data, ArrayList<JanpiData> history);
        public void fail(int code);
    }

    /**
     * The Integer parameter type goes unused; execute is called with no arguments.
     */
    private class APITask extends baseAPI.BaseTask<Integer, Integer, Integer> {

        private JanpiInfoListener _Listener;
        /**
         * Both are filled only when rcode is 0 and both parsers succeed, and onPostExecute reads
         * them only for code 0.
         */
        private JanpiInfoData _Data = null;
        private ArrayList<JanpiData> _History = null;

        public APITask(JanpiInfoListener listener){
            super();
            this._Listener = listener;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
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
                // Unlike the delete call, the body carries only the login fields and the common
                // flag.
                addDefaultPostData(params_body);

                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(conn.getOutputStream()));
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
                        JSONObject json = new JSONObject(sb.toString());
                        int result = json.getInt("rcode");
                        logAPI("Response:" + json.toString());
                        // Non-zero server codes return before any parsing, so _Data and _History
                        // stay null; e.g. rcode 2 becomes 100.
                        if (result == -100 || result == -99 || result == -1) {
                            return result;
                        } else if (result != 0) {
                            return 100;
                        }
                        // Either parser returning null turns a successful reply into 700, as does
                        // an exception thrown while parsing, which is caught below.
                        _Data = JanpiInfoData.ParseJson(json);
                        _History = JanpiData.ParseJson(json);
                        return (_Data != null && _History != null) ? 0 : 700;
                    } catch (Exception ex) {
                        return 700;
                    }
                }
                else if (statusCode >= 400 && statusCode < 500)
                    return 600;
                else if (statusCode == 500)
                    return -99;
            }
            catch(MalformedURLException ex) {
                // DNS and URL failures share 600 with HTTP 4xx.
                return 600;
            } catch(UnknownHostException ex) {
                return 600;
            } catch(SocketTimeoutException ex) {
                // Timeouts, refused connections and HTTP 500 all give -99, which shows the common
                // communication dialog.
                return -99;
            } catch(ConnectException ex) {
                return -99;
            } catch(Exception ex) {
                Log.d("JanpiInfoAPI",String.valueOf(ex.getMessage()));
            }
            finally
            {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Reached after a logged exception or an HTTP status outside 2xx, 4xx and 500.
            return 999;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // Without a listener the result is dropped, including any common error.
            if(_Listener!= null){
                if(result == 0){
                    _Listener.complete(_Data, _History);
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

    static String API_PATH = "/apl/janpi_info.php";

    public JanpiInfoAPI(Context context) {
        super(context);
    }

    /**
     * Returns at once; the listener runs later on the UI thread.
     */
    public void GetJanpiInfo(JanpiInfoListener listener)
    {
        new APITask(listener).execute();
    }
}
