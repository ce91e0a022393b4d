/*
 * Fetches one page of answer-list entries from the server with a form-encoded POST and returns
 * them through an AnswerListListener callback. GetList packs the paging start, search title and
 * condition into an APIParam and starts an APITask. The task's doInBackground adds the stored
 * account values from Common, reads the whole reply and reduces it to an int result code, keeping
 * the parsed list in the task. onPostExecute then sends code 0 to complete with that list, codes
 * that isHandleGlobal accepts to handGlobalError, and every other code to fail.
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
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.model.AnswerListData;

import org.json.JSONObject;

public class AnswerListAPI extends baseAPI {


    /**
     * Sent as getline on every request; APIParam copies it into maxCount when each APIParam is
     * created.
     */
    static  public Integer MAX_COUNT = 20;
    static String API_PATH = "/apl/answerlists.php";
    public interface AnswerListListener {
        abstract public void complete(ArrayList<AnswerListData> data);
        /**
         * rCode is a local code (600, 700, 100, 999, -99) or a server rcode passed through, unless
         * isHandleGlobal takes it first.
         */
        abstract public void fail(int rCode);

    }
    public AnswerListAPI(Context context) {
        super(context);
    }

    /**
     * Carries one request's values into the task; the defaults mean start 0, an empty title and
     * condition 0.
     */
    protected class APIParam {
        public Integer startPos = 0;
        public String searchText = "";
        public Integer condition = 0;
        public Integer maxCount = MAX_COUNT; //取得件数固定?
    }

    public void GetList(Integer startPos, AnswerListListener listener) {

        // An unfiltered page: empty search title and condition 0.
        GetList(startPos,"",0,listener);
    }
    /**
     * startPos becomes startno and condition becomes rcvstat; maxCount stays at MAX_COUNT, so this
     * overload cannot change the page size.
     */
    public void GetList(Integer startPos, String title ,Integer condition, AnswerListListener listener) {



        APITask task = new APITask(listener);
        APIParam param = new APIParam();
        param.startPos = startPos;
        param.condition = condition;
        param.searchText = title;

        task.execute(param);


    }
    /**
     * _List carries the parsed entries from doInBackground to onPostExecute; it stays the empty
     * list created here unless the server rcode is 0.
     */
    private class APITask extends BaseTask<APIParam, Integer, Integer> {
        AnswerListAPI.AnswerListListener _Listener;
        private JSONObject _json = null;
        private ArrayList<AnswerListData> _List = new ArrayList<AnswerListData>();
        public APITask(AnswerListAPI.AnswerListListener listener) {
            super();
            _Listener = listener;
        }

        @Override
        protected  Integer doInBackground(APIParam... params) {

            // Declared outside the try so the finally block can disconnect it on every exit,
            // including the early returns.
            HttpURLConnection connectione = null;

            try {

                logAPI ("Call api:" + API_PATH);
                URL url = new URL(Common.shaerdInstance().GetServer() + API_PATH);

               connectione = (HttpURLConnection)url.openConnection();

                connectione.setRequestMethod("POST");
                // Both timeouts are 5000 ms; a timeout arrives as SocketTimeoutException and maps
                // to -99.
                connectione.setConnectTimeout(5000);
                connectione.setReadTimeout(5000);
                connectione.setInstanceFollowRedirects(true);


                connectione.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                // Four account values from Common plus four from APIParam; ConvertRequestParams
                // turns this map into the urlencoded body.
                HashMap<String ,String> lHash   = new HashMap<String , String>();
                lHash.put("userid",Common.shaerdInstance().GetUUID());
                lHash.put("kojinno",Common.shaerdInstance().GetUserID());
                lHash.put("familyno",Common.shaerdInstance().GetFamilyNo().toString());
                lHash.put("userpass",Common.shaerdInstance().GetPassword());
                lHash.put("rcvstat",params[0].condition.toString());
                lHash.put("srchtitle",params[0].searchText);
                lHash.put("startno",params[0].startPos.toString());
                lHash.put("getline",params[0].maxCount.toString());

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connectione
                        .getOutputStream()));
                writer.write(ConvertRequestParams(lHash));
                writer.close();
                connectione.connect();
                final int statusCode = connectione.getResponseCode();
                // Any status outside 200–299 returns without reading the body: 400–499 gives 600,
                // exactly 500 gives -99, and anything else, for example 302 or 503, gives 999.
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

                // Line breaks are dropped while joining; the whole body is then parsed as one JSON
                // object.
                String readTxt = bufReader.readLine();

                while (readTxt != null) {
                    lwsBuff.append(readTxt);
                    readTxt = bufReader.readLine();
                }

                bufReader.close();
                try {
                    _json = new JSONObject(lwsBuff.toString());
                    // A missing or non-integer rcode throws and lands in the 700 branch below.
                    int rc = _json.getInt("rcode");
                    logAPI ("Response:" + _json.toString());
                    // サーバ側の異常コードはそのまま返す
                    if (rc == -100 || rc == -99 || rc == -1) {
                        // A server -99 comes back unchanged, so the listener sees the same value
                        // as for a local timeout or HTTP 500.
                        return rc;
                    }
                    if (rc == 0) {

                        //正常処理
                        _List = AnswerListData.ParseJson(_json);
                        // ParseJson reports an unusable payload with null, which gives 700, the
                        // same as a JSON syntax error.
                        if (_List == null) {
                            return 700;
                        }
                        return 0;
                    } else {
                        // Any other server rcode, such as 5, becomes 100, so the exact value does
                        // not reach the listener.
                        return 100;
                    }

                } catch (Exception e) {
                    return 700; //JSON 読み込み失敗
                }
            } catch (MalformedURLException e) {
                // A malformed server address and an unresolvable host both give 600, like an HTTP
                // 4xx.
                return 600;
            } catch (UnknownHostException e) {
                return 600;
            } catch (SocketTimeoutException e) {
                //送信タイムアウト
                return -99;
            } catch (ConnectException e) {
                // A refused connection is treated like a timeout.
                return -99;

            } catch (Exception e) {
                Log.d("LoginAPI", String.valueOf(e.getMessage()));
                // Any other failure, including an IO error while writing the body or reading the
                // reply, becomes 999.
                return 999;//thowは再送してもだめ
            }
            finally {
                if (connectione != null) {
                    connectione.disconnect();
                }

            }

        }
        @Override
        protected void onPostExecute(Integer rc) {

            super.onPostExecute(rc);
            // With no listener the result is dropped and handGlobalError is not called either.
            if (_Listener == null) {
                return;
            }
            if (rc == 0) {
                _Listener.complete(_List);
                return;
            }
            // Checked only for non-zero codes; a code accepted here never reaches fail.
            if (isHandleGlobal(rc)) {
                handGlobalError(rc);
                return;
            }
            _Listener.fail(rc);
        }

    }
}
