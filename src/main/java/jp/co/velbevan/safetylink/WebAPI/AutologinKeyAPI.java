/*
 * Asks the server to issue an auto-login key for the stored user and hands that key to a listener.
 * GetAutologinkey starts an APITask. Its doInBackground posts the user's identifiers and password
 * as a URL-encoded form, reads the key from the JSON reply when rcode is 0, and folds the status,
 * rcode or exception into one integer code. onPostExecute passes the key to complete on code 0,
 * routes global codes to the class's handler and sends the rest to fail.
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

public class AutologinKeyAPI extends baseAPI {
    static String API_PATH = "/apl/autologinkey_issue.php";
    public interface AutologinKeyListener {
        /**
         * key is the value read from autologin_key; complete runs only for code 0.
         */
        void complete(String key);
        void fail(int rcode);
    }

    public AutologinKeyAPI(Context ctx) {
        super(ctx);
    }

    public void GetAutologinkey(AutologinKeyListener listener) {
        new APITask(listener).execute();
    }


    private class APITask extends baseAPI.BaseTask<Integer,Integer,Integer> {
        private JSONObject _json = null;
        /**
         * Stays null unless the reply's rcode is 0 and the reply carries autologin_key.
         */
        private String _loginkey = null;
        private AutologinKeyListener _Listener;

        public APITask(AutologinKeyListener listener) { _Listener = listener;}

        @Override
        protected Integer doInBackground(Integer... params) {
            Integer result = 999;
            HttpURLConnection urlConn = null;
            try {
                baseAPI.logAPI("Call api:" + API_PATH);
                urlConn = (HttpURLConnection)new URL(Common.shaerdInstance().GetServer() + API_PATH).openConnection();
                urlConn.setRequestMethod("POST");
                urlConn.setConnectTimeout(5000);
                // Both timeouts are five seconds, unlike the five-minute read that AnswerRegAPI
                // allows for uploads.
                urlConn.setReadTimeout(5000);
                urlConn.setInstanceFollowRedirects(true);
                urlConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

                // The field names differ from the JSON keys in AnswerRegAPI: userid against usrid,
                // kojinno against kojin, familyno against family.
                HashMap<String, String> requestParams = new HashMap<>();
                requestParams.put("userid",Common.shaerdInstance().GetUUID());
                requestParams.put("kojinno",Common.shaerdInstance().GetUserID());
                requestParams.put("familyno",Common.shaerdInstance().GetFamilyNo().toString());
                requestParams.put("userpass",Common.shaerdInstance().GetPassword());
                // OutputStreamWriter is built without a charset, so the form text is written in
                // the platform default charset.
                BufferedWriter writer = new BufferedWriter (new OutputStreamWriter(urlConn.getOutputStream()));
                writer.write(ConvertRequestParams(requestParams));
                // Closing the writer flushes the form body before the status is read.
                writer.close();

                urlConn.connect();
                int responce = urlConn.getResponseCode();
                if ( responce >= 200 && responce < 300) {
                    InputStreamReader sr = new InputStreamReader(urlConn.getInputStream(), "UTF-8");
                    BufferedReader reader = new BufferedReader(sr);
                    StringBuffer stringBuffer = new StringBuffer();
                    String readLine;
                    while ((readLine = reader.readLine()) != null) {
                        stringBuffer.append(readLine);
                    }
                    reader.close();
                    try {
                        _json = new JSONObject(stringBuffer.toString());
                        int rcode = _json.getInt("rcode");
                        // the response carries the auto-login key, so only the result code is logged
                        baseAPI.logAPI("Response:rcode=" + rcode);
                        switch (rcode) {
                            // If autologin_key is absent, getString throws and the result becomes
                            // 700 rather than 0, so complete is never called with a missing key.
                            case 0:_loginkey = _json.getString("autologin_key");
                            // falls through
                            case -1:
                            case -99:
                            case -100:
                                result = rcode;
                                break;
                            // Any other rcode becomes 100, and the key stays null.
                            default:
                                result = 100;
                                break;
                        }
                    } catch (Exception e) {
                        result = 700;
                    }
                } else if ( responce >= 400 && responce < 500) {
                    result = 600;
                } else if ( responce == 500) {
                    result = -99;
                }

            } catch (MalformedURLException e) {
                result = 600;
            } catch (UnknownHostException e) {
                result = 600;
            } catch (SocketTimeoutException e) {
                result = -99;
            } catch (ConnectException e) {
                result = -99;
            } catch ( Exception e) {
                // Any other exception ends as 999, and only its message is logged.
                result = 999;
                Log.d("AutologinKeyAPI",String.valueOf(e.getMessage()));
            } finally {
                if ( urlConn != null) {
                    urlConn.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer rcode) {
            super.onPostExecute(rcode);
            // Without a listener the code is dropped, and the global handler is not reached
            // either.
            if ( _Listener != null) {
                if ( rcode.intValue() == 0) {
                    _Listener.complete(_loginkey);
                } else if ( AutologinKeyAPI.this.isHandleGlobal(rcode) ) {
                    AutologinKeyAPI.this.handGlobalError(rcode);
                }
                else {
                    _Listener.fail(rcode);
                }
            }
        }
    }
}
