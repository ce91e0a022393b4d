/*
 * Fetches the data stored for one report ID and returns it as an AnswerRegData through an
 * AnswerQAListener callback. GetQA hands the ID straight to an APITask. Its doInBackground posts
 * the account values from Common and the ID as a JSON body, reads the reply and reduces it to an
 * int result code, keeping the parsed object in the task. onPostExecute delivers that object on
 * code 0, sends codes that isHandleGlobal accepts to handGlobalError, and passes the rest to fail.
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

import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.model.AnswerRegData;

import org.json.JSONObject;

public class AnswerQAAPI extends baseAPI {

    static String API_PATH = "/apl/getansinfo.php";
    public interface AnswerQAListener {

        /**
         * Called only when the result code is 0, and code 0 is returned only after ParseJson gave
         * a non-null object.
         */
        abstract public void complete(AnswerRegData data);
        /**
         * Gets the same codes as the list request: 600, 700, 100, 999, -99 or a server rcode of
         * -100, -99 or -1.
         */
        abstract public void fail(int rCode);

    }

    public AnswerQAAPI(Context context) {
        super(context);
    }

    /**
     * A null reportID makes toString throw in the background; the catch-all turns that into 999.
     */
    public void GetQA(Integer reportID , AnswerQAListener listener) {
        APITask task  = new APITask(listener);
        task.execute(reportID);

    }

    private class APITask extends BaseTask<Integer, Integer, Integer> {
        AnswerQAAPI.AnswerQAListener _Listener;
        private JSONObject _json = null;
        /**
         * Set only when the server rcode is 0, and stays null otherwise.
         */
        private AnswerRegData _Data = null;
        public APITask(AnswerQAAPI.AnswerQAListener listener) {
            super();
            _Listener = listener;
        }

        @Override
        protected  Integer doInBackground(Integer... reportID) {

            HttpURLConnection connectione = null;

            try {

                logAPI ("Call api:" + API_PATH);
                URL url = new URL(Common.shaerdInstance().GetServer() + API_PATH);

                connectione = (HttpURLConnection)url.openConnection();

                connectione.setRequestMethod("POST");
                connectione.setConnectTimeout(5000);
                connectione.setReadTimeout(5000);
                connectione.setInstanceFollowRedirects(true);


                // Here the body is one JSON object, not form fields, and its keys differ from the
                // list request (usrid, kojin, family).
                connectione.setRequestProperty("Content-Type","application/json");

                //データポスト中身

                JSONObject pstData = new JSONObject();


                pstData.put("usrid", Common.shaerdInstance().GetUUID());
                pstData.put("kojin", Common.shaerdInstance().GetUserID());
                // The family number is converted to text, so every credential goes out as a JSON
                // string.
                pstData.put("family", Common.shaerdInstance().GetFamilyNo().toString());
                pstData.put("userpass", Common.shaerdInstance().GetPassword());

                // The ID is sent as text too; for example 42 becomes "42".
                pstData.put("reportid", reportID[0].toString());


                //データポスト完了

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connectione
                        .getOutputStream()));
                writer.write(pstData.toString());
                writer.close();
                connectione.connect();
                final int statusCode = connectione.getResponseCode();
                // Same status mapping as the list request: 400–499 gives 600, 500 gives -99, any
                // other non-2xx gives 999.
                if (! (statusCode >= HttpURLConnection.HTTP_OK && statusCode < HttpURLConnection.HTTP_MULT_CHOICE)) {
                    if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST && statusCode < HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        //クライアント異常だろー
                        return 600;
                    } else if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        //サーバ障害  再送だろう
                        return -99;
                    } else {
                        return 999;
                    }

                }
                InputStreamReader inReader = new InputStreamReader(connectione.getInputStream(), "UTF-8");
                BufferedReader bufReader = new BufferedReader(inReader);
                StringBuffer lwsBuff = new StringBuffer();

                String readTxt = bufReader.readLine();

                while (readTxt != null) {
                    lwsBuff.append(readTxt);
                    readTxt = bufReader.readLine();
                }

                bufReader.close();
                try {
                    _json = new JSONObject(lwsBuff.toString());
                    // A non-JSON body or a missing rcode falls through to 700.
                    int rc = _json.getInt("rcode");
                    logAPI ("Response:" + _json.toString());
                    // サーバ側の異常コードはそのまま返す
                    if (rc == -100 || rc == -99 || rc == -1) {
                        // These server codes are passed on unchanged; a server -99 looks the same
                        // as a local timeout.
                        return rc;
                    }
                    if (rc == 0) {

                        //正常処理
                        _Data = AnswerRegData.ParseJson(_json);
                        if (_Data == null) {
                            return 700;
                        }
                        return  0;
                    } else {
                        // Any other server rcode becomes 100.
                        return 100;
                    }

                } catch (Exception e) {
                    return 700; //JSON 読み込み失敗
                }
            } catch (MalformedURLException e) {
                // A bad server address and an unknown host both give 600.
                return 600;
            } catch (UnknownHostException e) {
                return 600;
            } catch (SocketTimeoutException e) {
                //送信タイムアウト
                return -99;
            } catch (ConnectException e) {
                // A refused connection counts as retryable, like a timeout.
                return -99;

            } catch (Exception e) {
                Log.d("LoginAPI", String.valueOf(e.getMessage()));
                // Covers IO errors while sending or reading, as well as a null report ID.
                return 999;//thowは再送してもだめ
            }
            finally {
                // Runs on every exit path, including the early returns.
                if (connectione != null) {
                    connectione.disconnect();
                }

            }

        }
        @Override
        protected void onPostExecute(Integer rc) {

            super.onPostExecute(rc);
            // With no listener, even globally handled codes are ignored.
            if (_Listener == null) {
                return;
            }
            if (rc == 0) {
                _Listener.complete(_Data);

            } else {

                // A code accepted here goes only to handGlobalError, not to fail.
                if (isHandleGlobal(rc)) {
                    handGlobalError(rc);
                    return;
                }
                _Listener.fail(rc);
            }
        }

    }
}
