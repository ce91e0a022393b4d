/*
 * Sends a login check to the server as a URL-encoded POST and hands the outcome to a listener. The
 * caller fills the public Server, UserID, Password, DeviceID and OldDeviceID fields, sets
 * Listener, then calls Login. The task reads those fields in doInBackground and folds the HTTP
 * status, any transport error and the JSON rcode into one integer. In onPostExecute it passes the
 * parsed JSON to complete when that integer is 0, and otherwise routes the code to the base
 * class's global handling or to fail.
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

import org.json.JSONObject;

public class LoginAPI extends baseAPI {

    public interface LoginListener {
        void complete(JSONObject response);

        void fail(int error);
    }

    static String API_PATH = "/apl/loginchk.php";
    public String Server = "";
    public String UserID = "";
    public String Password = "";
    public String DeviceID = "";
    /**
     * OldDeviceID is posted as edevtkn and DeviceID as ndevtkn; all credential fields default to
     * empty strings, so the form keys are still sent when a field is never set.
     */
    public String OldDeviceID = "";

    /**
     * When this is null the request still runs, but onPostExecute drops its result.
     */
    public LoginListener Listener = null;

    public LoginAPI(Context context){
        super(context);
    }

    /**
     * Each call starts a fresh task that reads the public fields only once doInBackground runs, so
     * fields changed after Login may or may not be the ones sent.
     */
    public void Login() {

        LoginAPI.APITask task = new LoginAPI.APITask(this);
        task.execute("");
    }

    private class APITask extends baseAPI.BaseTask<String, Integer, Integer> {

        private LoginAPI _api;
        /**
         * Set in doInBackground and read in onPostExecute; it is non-null whenever the result is
         * 0, because 0 can only come from an rcode parsed out of this object.
         */
        private JSONObject _json = null;

        public APITask(LoginAPI api){
            super();
            _api = api;
        }

        @Override
        protected Integer doInBackground(String... params) {

            HttpURLConnection conn = null;

            try {

                logAPI("Call api:" + API_PATH);
                final URL url = new URL(_api.Server + API_PATH);

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                HashMap<String, String> params_map = new HashMap<>();
                params_map.put("username", _api.UserID);
                params_map.put("userpass", _api.Password);
                params_map.put("edevtkn", _api.OldDeviceID);
                params_map.put("ndevtkn", _api.DeviceID);
                params_map.put("aflg", "1");

                final BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(conn.getOutputStream()));
                writer.write(ConvertRequestParams(params_map));
                writer.close();

                // 接続
                conn.connect();

                // Status mapping: 2xx reads the body, 4xx returns 600, exactly 500 returns -99,
                // and anything else, e.g. 503 or 304, returns 999 without touching the body.
                final int status = conn.getResponseCode();
                String responseString = "";
                if (status >= 200 && status < 300) {
                    // 受信
                    final InputStreamReader streamReader = new InputStreamReader(
                            conn.getInputStream(), "UTF-8");

                    final BufferedReader reader = new BufferedReader(
                            streamReader);

                    final StringBuffer response = new StringBuffer();

                    String responseLine;
                    // Lines are concatenated without separators, which does not matter for JSON
                    // parsing.
                    while ((responseLine = reader.readLine()) != null) {
                        response.append(responseLine);
                    }

                    reader.close();
                    responseString = response.toString();
                }
                else if(status >= 400 && status < 500) {

                    return 600;

                } else if(status == 500) {

                    return -99;
                } else {

                    return 999;
                }

                // JSON
                try {
                    _json = new JSONObject(responseString);
                    // getInt throws if rcode is missing or not numeric, and so does the
                    // constructor for an empty or non-JSON body; both fall into the empty catch
                    // and yield 700.
                    int rcode = _json.getInt("rcode");
                    baseAPI.logAPI("Response:" + _json.toString());

                    // Only -100, -99 and 0 pass through unchanged; any other rcode, e.g. 5,
                    // collapses to 100, so the listener cannot see the server's specific code.
                    if (rcode == -100||
                            rcode == -99||
                            rcode == 0)
                        return rcode;

                    return 100;

                } catch (Exception e) {
                }

                return 700;
                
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
            } finally {
                if(conn != null)
                    conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if(_api.Listener != null){

                // Any non-zero code, whether from HTTP, transport or rcode, is first offered to
                // isHandleGlobal, and only codes it rejects reach fail.
                if (result == 0)
                    _api.Listener.complete(_json);
                else{
                    if(isHandleGlobal(result))
                        handGlobalError(result);
                    else
                    _api.Listener.fail(result);
                }
            }
        }
    }
}
