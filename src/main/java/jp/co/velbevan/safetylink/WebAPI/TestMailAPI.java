/*
 * Asks the server to send a test mail to a given address as a URL-encoded POST, and reports back
 * to a listener given with each call. sendTestMail passes the address as the task's single
 * parameter, while credentials and identifiers are pulled from Common.shaerdInstance() in
 * doInBackground rather than stored on this object. The task folds the HTTP status, transport
 * exceptions and the JSON rcode into one integer. onPostExecute then calls complete for 0, and
 * otherwise sends the code to the base class's global handling or to fail.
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

public class TestMailAPI extends baseAPI {

    /**
     * complete takes no arguments, so a caller gets nothing from the response body on success;
     * fail receives the folded integer code.
     */
    public interface TestMailAPIListener {

        //送信成功
        void complete();

        //エラー
        void fail(int error);
    }

    static String API_PATH = "/apl/usertestmailsend.php";

    public TestMailAPI(Context context){
        super(context);
    }

    // テストメール送信
    public void sendTestMail(String mailadr, TestMailAPIListener listener) {

        // The listener belongs to this one task, so overlapping calls each report to their own
        // listener; a null listener means the result is dropped in onPostExecute.
        TestMailAPI.APITask task = new TestMailAPI.APITask(listener);
        task.execute(mailadr);
    }

    private class APITask extends baseAPI.BaseTask<String, Integer, Integer> {

        private TestMailAPIListener _Listener;

        private JSONObject _json = null;

        public APITask(TestMailAPIListener listener){
            _Listener = listener;
        }

        @Override
        protected Integer doInBackground(String... params) {

            HttpURLConnection conn = null;

            try {

                logAPI("Call api:" + API_PATH);
                // The server and every identifier below are fetched when the task runs, so they
                // reflect Common's state at that moment, not when sendTestMail was called.
                final URL url = new URL(Common.shaerdInstance().GetServer() + API_PATH);

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                HashMap<String, String> params_map = new HashMap<>();
                params_map.put("userid", Common.shaerdInstance().GetUUID());
                params_map.put("kojinno", Common.shaerdInstance().GetUserID());
                // toString is called on GetFamilyNo's result, so a null value throws a
                // NullPointerException that the generic catch turns into 999.
                params_map.put("familyno", Common.shaerdInstance().GetFamilyNo().toString());
                params_map.put("userpass", Common.shaerdInstance().GetPassword());
                // params[0] is the address passed to sendTestMail; the code relies on execute
                // having been given exactly that one argument.
                params_map.put("tgmailadr", params[0]);


                final BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(conn.getOutputStream()));
                writer.write(ConvertRequestParams(params_map));
                writer.close();

                // 接続
                conn.connect();

                // Status mapping: 2xx reads the body, 4xx returns 600, exactly 500 returns -99,
                // and any other status, e.g. 503, returns 999.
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
                    // An empty or non-JSON body, or a missing or non-numeric rcode, throws here
                    // and ends in the empty catch, giving 700.
                    _json = new JSONObject(responseString);
                    int rcode = _json.getInt("rcode");
                    baseAPI.logAPI("Response:" + _json.toString());

                    // -100, -99, -1 and 0 pass through unchanged; any other rcode, e.g. 3, becomes
                    // 100. LoginAPI passes the same set apart from -1.
                    if (rcode == -100 ||
                            rcode == -99 ||
                            rcode == -1 ||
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
                if (conn != null)
                    conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (_Listener != null) {

                // Any non-zero result is offered to isHandleGlobal first, and only the codes it
                // rejects reach the listener's fail.
                if (result == 0)
                    _Listener.complete();
                else{
                    if(isHandleGlobal(result))
                        handGlobalError(result);
                    else
                        _Listener.fail(result);
                }
            }
        }
    }
}
