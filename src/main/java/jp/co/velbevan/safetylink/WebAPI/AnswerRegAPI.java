/*
 * Posts one answer record to the server as a multipart form and reports the outcome to a listener.
 * answerRegist starts an APITask with the data. Its doInBackground builds a JSON part from the
 * shared Common settings and the AnswerRegData, optionally streams a photo file and a voice file
 * from app-private storage, and folds the HTTP status, the JSON rcode or any exception into one
 * integer code. onPostExecute passes that code to the listener's complete or fail, or to the
 * class's global error handling.
 */
package jp.co.velbevan.safetylink.WebAPI;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.model.AnswerRegData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 回答登録処理
 */
public class AnswerRegAPI extends baseAPI {

    /**
     * Appended to the server base address from Common to form the request URL.
     */
    static String API_PATH = "/apl/answer_all.php";

    /**
     * Outcome callback: complete is called only for code 0, and fail for any other code the global
     * handler does not take.
     */
    public interface AnswerRegListener {
        void complete();
        void fail(int rcode);
    }
    public AnswerRegAPI(Context ctx) {
        super(ctx);
    }

    /**
     * Each call builds a fresh APITask, so the listener and the parsed response are never shared
     * between calls.
     */
    public void answerRegist(AnswerRegData data, AnswerRegListener listener) {
        new APITask(listener).execute(data);
    }

    private class APITask extends baseAPI.BaseTask<AnswerRegData,Integer,Integer> {
        /**
         * Set only when the status is 2xx and the body parses as JSON.
         */
        private JSONObject _json = null;
        private AnswerRegListener _Listener;

        public APITask(AnswerRegListener listener) { _Listener = listener;}

        @Override
        protected Integer doInBackground(AnswerRegData... params) {
            // Starts at 999, which stays the result for any status not matched below, such as a
            // 302 or a 502.
            Integer result = 999;
            HttpURLConnection urlConn = null;
            try {
                baseAPI.logAPI("Call api:" + API_PATH);
                AnswerRegData data = params[0];
                urlConn = (HttpURLConnection)new URL(Common.shaerdInstance().GetServer() + API_PATH).openConnection();
                urlConn.setRequestMethod("POST");
                urlConn.setConnectTimeout(5000);
                // The read may wait up to five minutes (300000 ms) once the body is sent, against
                // five seconds to connect.
                urlConn.setReadTimeout(300000);
                urlConn.setInstanceFollowRedirects(true);
                // The boundary named here must match every delimiter line written below, including
                // the closing one with two trailing dashes.
                urlConn.setRequestProperty("Content-Type","multipart/form-data; boundary=safetylinkboundary");
                DataOutputStream stream = new DataOutputStream(urlConn.getOutputStream());
                String request = "";
                request += "--safetylinkboundary\r\n";
                request += "Content-Disposition: form-data; name=\"jsonvalue\"\r\n\r\n";
                // writeBytes writes only the low byte of each char, so part headers must stay
                // ASCII; the JSON below is encoded as UTF-8 instead.
                stream.writeBytes(request);
                JSONObject json = new JSONObject();
                json.put("usrid",Common.shaerdInstance().GetUUID());
                json.put("kojin",Common.shaerdInstance().GetUserID());
                // Family number, report id and coordinates are sent as JSON strings, not numbers.
                json.put("family",Common.shaerdInstance().GetFamilyNo().toString());
                json.put("userpass",Common.shaerdInstance().GetPassword());
                json.put("reportid",String.valueOf(data.MessageID));
                json.put("comment",data.Coment);
                JSONArray ansinfo = new JSONArray();
                // ansinfo keeps the order of data.Answers, and an empty list sends an empty array.
                for ( int i = 0; i < data.Answers.size();i++) {
                    ansinfo.put(i,data.Answers.get(i).SelectedCode);
                }
                json.put("ansinfo",ansinfo);
                // When position is not sent, lat, lng and addr are still present as empty strings,
                // so the server sees the same keys in both cases.
                if ( data.SendPos) {
                    json.put("lat", String.valueOf(Common.shaerdInstance().get_Latitude()));
                    json.put("lng", String.valueOf(Common.shaerdInstance().get_Longitude()));
                    json.put("addr",Common.shaerdInstance().get_TextAdder());
                } else {
                    json.put("lat","");
                    json.put("lng","");
                    json.put("addr","");
                }
                stream.write(json.toString().getBytes("UTF-8"));
                stream.writeBytes("\r\n");
                // A file part is added only when the name has at least two characters. An empty or
                // one-character name skips it, and a null name throws and ends as 999.
                if ( data.Photo.length() > 1)  {
                    request = "";
                    request += "--safetylinkboundary\r\n";
                    request += "Content-Disposition: form-data; name=\"uptmpfileg\"; filename=\"Photo.jpg\"\r\n";
                    request += "Content-Type: image/jpeg\r\n\r\n";
                    stream.writeBytes(request);
                    byte[] buf = new byte[1024];
                    int len;
                    // The file is opened by name from app-private storage; a missing file throws
                    // FileNotFoundException, which reaches the generic catch and gives 999.
                    try (BufferedInputStream input = new BufferedInputStream(ctx.openFileInput(data.Photo))) {
                        while ( (len = input.read(buf, 0, 1024) ) != -1) {
                            stream.write(buf, 0, len);
                        }
                    }
                    stream.writeBytes("\r\n");
                }


                // Same layout as the photo part, under the field name uptmpfilev with an audio/m4a
                // type.
                if ( data.Voice.length() > 1)  {
                request = "";
                request += "--safetylinkboundary\r\n";
                request += "Content-Disposition: form-data; name=\"uptmpfilev\"; filename=\"Voice.m4a\"\r\n";
                request += "Content-Type: audio/m4a\r\n\r\n";
                stream.writeBytes(request);

                byte[] buf = new byte[1024];
                int len;
                try (BufferedInputStream input = new BufferedInputStream(ctx.openFileInput(data.Voice))) {
                    while ( (len = input.read(buf, 0, 1024) ) != -1) {
                        stream.write(buf, 0, len);
                    }
                }
                stream.writeBytes("\r\n");
            }
                // The closing delimiter ends the multipart body, and close finishes the upload
                // before the status is read.
                stream.writeBytes("--" + "safetylinkboundary" + "--\r\n" + "\r\n");
                stream.close();

                urlConn.connect();
                int responce = urlConn.getResponseCode();
                // Only a 2xx body is parsed; readLine drops the line breaks, which JSON parsing
                // does not need.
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
                        baseAPI.logAPI("Response:" + _json.toString());
                        // Codes 0, -1, -99 and -100 pass through unchanged; any other rcode
                        // becomes 100, and an unparseable body or a missing rcode becomes 700.
                        switch (rcode) {
                            case 0:
                            case -1:
                            case -99:
                            case -100:
                                result = rcode;
                                break;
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
                result = 999;
                Log.d("LoginAPI",String.valueOf(e.getMessage()));
            } finally {
                // Disconnect runs on every path, including after a caught exception.
                if ( urlConn != null) {
                    urlConn.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer rcode) {
            super.onPostExecute(rcode);
            // With no listener the code is dropped, and the global handler is not reached either.
            if ( _Listener != null) {
                if ( rcode.intValue() == 0) {
                    _Listener.complete();
                } else if ( AnswerRegAPI.this.isHandleGlobal(rcode) ) {
                    AnswerRegAPI.this.handGlobalError(rcode);
                }
                else {
                    _Listener.fail(rcode);
                }
            }
        }
    }
}
