/*
 * Requests the answer one specific family member gave to a report, and delivers it through a
 * listener. GetAnswer starts an APITask with the report ID and the target family number.
 * doInBackground posts those two values along with the stored credentials from Common, and turns
 * the HTTP status, the server's rcode or any network exception into a single integer. A 0 result
 * leaves the parsed AnswerData in _Data, and onPostExecute passes it to complete. Other codes go
 * either to the global handler or to fail.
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

public class AnswerFamilyAPI extends baseAPI {
    /**
     * This path is joined to the base server address from Common each time a request is built.
     */
    static String API_PATH="/apl/answer_fam_conf.php";
    public AnswerFamilyAPI(Context theContext){super(theContext);
    }
    /**
     * Either complete gets the parsed answer on code 0, or fail gets the nonzero code, such as 700
     * when the body can't be parsed.
     */
    public interface AnswerFamilyListener{
        void complete(AnswerData theData);
        void fail(int theErrCode);
    }
    /**
     * The order of the varargs matters: index 0 is the report ID and index 1 is the target family.
     * A null in either slot throws in doInBackground and ends up as 999.
     */
    public void GetAnswer(Integer theReportID,Integer theFamily,
                          AnswerFamilyListener theListener)
    {
        new APITask(theListener).execute(theReportID,theFamily);
    }
    /**
     * Holds one request. _Data is filled in the background and read in onPostExecute, so every
     * GetAnswer call uses a new task.
     */
    private class APITask extends  baseAPI.BaseTask<Integer,Integer,Integer>{
        private JSONObject _json=null;
        private AnswerData _Data=null;
        private AnswerFamilyListener _Listener=null;
        public APITask(AnswerFamilyListener theListener){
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
                    // Each limit is 5000 ms. Exceeding either throws SocketTimeoutException, which
                    // is reported as -99.
                    myConnection.setConnectTimeout(5000);
                    myConnection.setReadTimeout(5000);
                    myConnection.setInstanceFollowRedirects(true);
                    myConnection.setRequestProperty("Content-Type", "application/json");
                    //　送信データ生成
                    JSONObject myJson = new JSONObject();
                    myJson.put("usrid",Common.shaerdInstance().GetUUID());
                    myJson.put("kojin",Common.shaerdInstance().GetUserID());
                    // The caller's own family number goes under "family". The family being queried
                    // goes separately under "targetf".
                    myJson.put("family",Common.shaerdInstance().GetFamilyNo().toString());
                    myJson.put("userpass",Common.shaerdInstance().GetPassword());
                    myJson.put("reportid",theValue[0].toString());
                    // theValue[1] exists only because GetAnswer passes two values. A call with
                    // only one value would throw, and the generic catch would turn that into 999.
                    myJson.put("targetf",theValue[1].toString());
                    //　本体にセット
                    BufferedWriter  myWriter = new BufferedWriter(new OutputStreamWriter(myConnection.getOutputStream()));
                    myWriter.write(myJson.toString());
                    myWriter.close();
                    // HTTP通信の接続
                    myConnection.connect();
                    final int myResponseCode = myConnection.getResponseCode();
                    // Any status from 200 to 299 means the body is read and judged by its rcode.
                    if (200 <= myResponseCode && myResponseCode <= 299) {
                        //　受信データ取得
                        InputStreamReader theReader =  new InputStreamReader(myConnection.getInputStream(), "UTF-8");
                        BufferedReader bufReader = new BufferedReader(theReader);
                        StringBuffer sb = new StringBuffer();
                        String line;
                        // The lines are concatenated without separators, which leaves the JSON
                        // text valid.
                        while((line = bufReader.readLine()) != null) {
                            sb.append(line);
                        }
                        bufReader.close();
                        //　データ内容の解析
                        try {
                            _json = new JSONObject(sb.toString());
                            int myRecode=_json.getInt("rcode");
                            logAPI("Response:" + _json.toString());
                            // The three server codes -100, -99 and -1 are returned as they are. 0
                            // leads to parsing, and any other rcode, such as 3, becomes 100.
                            if (myRecode==-100||
                                    myRecode==-99||
                                    myRecode==-1) {
                                return myRecode;
                            } else if (myRecode==0) {
                                _Data = AnswerData.ParseJson(_json);
                                // Both a null from ParseJson and an exception while parsing give
                                // 700, so success always carries non-null data.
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
