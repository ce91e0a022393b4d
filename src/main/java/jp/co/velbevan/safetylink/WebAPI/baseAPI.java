/*
 * Shared pieces for the WebAPI calls: an AsyncTask base, form-body encoding, the flag added to
 * each POST, and the check-and-dialog pair that the calls' onPostExecute uses for -100, -99 and
 * -1.
 */
package jp.co.velbevan.safetylink.WebAPI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.co.velbevan.safetylink.R;

/**
 * WebAPIの共通処理
 */
public class baseAPI {

    protected Context ctx;

    public baseAPI(Context context) {
        ctx = context;
    }

    /**
     * 通信タスクの基底クラス
     */
    public static abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    }

    public static void logAPI(String message) {
        Log.d("WebAPI", message);
    }

    /**
     * POSTパラメータをURLエンコードした文字列にする
     */
    public static String ConvertRequestParams(HashMap<String, String> params) throws UnsupportedEncodingException {
        // Joins the pairs as key=value with & between them, each side URL-encoded as UTF-8; e.g.
        // {"a":"x y"} gives a=x+y. The order follows HashMap iteration, so it is not fixed.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * 全APIに共通のPOSTパラメータ（アプリからの呼び出し）を追加する
     */
    public static void addDefaultPostData(HashMap<String, String> params) {
        params.put("aflg", "1");
    }

    /**
     * 各APIが共通で処理するエラーか
     */
    protected boolean isHandleGlobal(int code) {
        // These three codes get the common dialog; every other non-zero code goes to the caller's
        // fail.
        return code == -100 || code == -99 || code == -1;
    }

    /**
     * 共通エラーを表示する
     */
    protected void handGlobalError(int code) {
        // When the Activity is finishing, the error is dropped rather than shown over a closing
        // screen; otherwise the message ends with the code, e.g. "(-99)".
        if (ctx instanceof Activity && ((Activity) ctx).isFinishing()) {
            return;
        }
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.common_err_title)
                .setMessage(ctx.getString(R.string.common_err_communicati) + "(" + code + ")")
                .setPositiveButton("OK", null)
                .show();
    }
}
