/*
 * Fetches the answer record for one report from the server's answer-confirmation endpoint and
 * hands it back through a listener. GetAnswer starts an APITask with the report ID. doInBackground
 * posts a JSON body of the stored credentials from Common plus that ID, then folds every HTTP
 * status, server rcode and network exception into one integer code. The parsed AnswerData is kept
 * in _Data so onPostExecute can pass it to complete when the code is 0. Any other code goes to the
 * global error handler or to fail.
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
import jp.co.velbevan.safetylink.model.AnswerData;

import org.json.JSONObject;

public class AnswerAPI extends baseAPI {
    /**
     * The path is appended to the server base URL from Common, so the full address is rebuilt on
     * each request.
     */
    static String API_PATH="/apl/answer_conf.php";
    public AnswerAPI(Context theContext){super(theContext);
    }
    /**
     * Either complete receives the parsed answer on code 0, or fail receives the nonzero code, for
     * example 600 for a 4xx reply.
     */
    public interface AnswerListener{
        void complete(AnswerData theData);
        void fail(int theErrCode);
    }
    /**
     * Returns at once, and the result arrives later through theListener. A null theReportID throws
     * on toString inside doInBackground, and the generic catch turns that into 999.
     */
    public void GetAnswer(Integer theReportID,
                              AnswerListener theListener)
    {
        new APITask(theListener).execute(theReportID);
    }
    /**
     * Holds one request. _Data is written on the background side and read by onPostExecute, so
     * each GetAnswer call creates its own task.
     */
    private class APITask extends  baseAPI.BaseTask<Integer,Integer,Integer>{
        private JSONObject _json=null;
        private AnswerData _Data=null;
        private AnswerListener _Listener=null;
        public APITask(AnswerListener theListener){
            _Listener=theListener;
        }
        @Override
        protected Integer doInBackground(Integer... theValue) {
            HttpURLConnection myConnection = null;
            try {
                try {
                    // HTTP通信の実行
                    logAPI("Call api:"+API_PATH);
                    myConnection = (HttpURLConnection)
                            new URL(Common.shaerdInstance().GetServer()+API_PATH).openConnection();
                    myConnection.setRequestMethod("POST");
                    // Connect and read each give up after 5 seconds, and either timeout raises
                    // SocketTimeoutException, which is mapped to -99 below.
                    myConnection.setConnectTimeout(5000);
                    myConnection.setReadTimeout(5000);
                    myConnection.setInstanceFollowRedirects(true);
                    myConnection.setRequestProperty("Content-Type", "application/json");
                    //　送信データ生成
                    JSONObject myJson = new JSONObject();
                    // The credentials are read from the shared Common instance at request time, so
                    // they must be set before GetAnswer is called.
                    myJson.put("usrid",Common.shaerdInstance().GetUUID());
                    myJson.put("kojin",Common.shaerdInstance().GetUserID());
                    myJson.put("family",Common.shaerdInstance().GetFamilyNo().toString());
                    myJson.put("userpass",Common.shaerdInstance().GetPassword());
                    myJson.put("reportid",theValue[0].toString());
                    //　本体にセット
                    BufferedWriter  myWriter = new BufferedWriter(new OutputStreamWriter(myConnection.getOutputStream()));
                    myWriter.write(myJson.toString());
                    myWriter.close();
                    // HTTP通信の接続
                    myConnection.connect();
                    final int myResponseCode = myConnection.getResponseCode();
                    // Any 2xx status counts as success at the HTTP level, and the body's own rcode
                    // then decides the result.
                    if (200 <= myResponseCode && myResponseCode <= 299) {
                        //　受信データ取得
                        InputStreamReader theReader =  new InputStreamReader(myConnection.getInputStream(), "UTF-8");
                        BufferedReader bufReader = new BufferedReader(theReader);
                        StringBuffer sb = new StringBuffer();
                        String line;
                        // readLine drops line breaks, so the lines are joined directly. This does
                        // not affect JSON parsing.
                        while((line = bufReader.readLine()) != null) {
                            sb.append(line);
                        }
                        bufReader.close();
                        //　データ内容の解析
                        try {
                            _json = new JSONObject(sb.toString());
                            int myRecode=_json.getInt("rcode");
                            logAPI("Response:" + _json.toString());
                            // The server codes -100, -99 and -1 pass through unchanged. 0 means
                            // data follows, and any other value, such as 5, collapses to 100.
                            if (myRecode==-100||
                                    myRecode==-99||
                                    myRecode==-1) {
                                return myRecode;
                            } else if (myRecode==0) {
                                _Data = AnswerData.ParseJson(_json);
                                // A null from ParseJson and any JSON exception both yield 700, so
                                // complete is never called with null data.
                                if(_Data==null) {
                                    return 700;
                                } else {
                                    return 0;
                                }
                            } else {
                                return 100;
                            }
                        } catch (Exception ee) {
                            return 700;
                        }
                    }
                    else if(  400 <= myResponseCode && myResponseCode <= 499 )
                    {
                        return 600;
                    }
                    else if( myResponseCode ==  500 )
                    {
                        return -99;
                    }
                    else{
                        return 999;
                    }
                } catch (MalformedURLException e) {
                    return 600;
                } catch (UnknownHostException e) {
                    return 600;
                } catch (SocketTimeoutException e) {
                    return -99;
                } catch (ConnectException e) {
                    return -99;
                } catch(Exception e){
                    Log.d("LoginAPI",String.valueOf(e.getMessage()) );
                    return 999;
                }
            } finally {
                if (myConnection != null) {
                    myConnection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Integer theCode) {
            super.onPostExecute(theCode);
            //　終了時処理
            if(_Listener!=null){
                if(theCode==0){
                    _Listener.complete(_Data);
                }else {
                    if(isHandleGlobal(theCode)){
                        handGlobalError(theCode);
                    } else {
                        _Listener.fail(theCode);
                    }
                }
            }
        }
    }
}
