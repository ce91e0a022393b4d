/*
 * Runs the sign-in screen. On create it may first send the user through StartActivity for a
 * result. Each resume replays the stored server, user and password through LoginAPI, so a saved
 * login goes straight to Dashbord. A login typed into the form sends the md5 of the typed
 * password, saves the credentials in the Common singleton on success, and on Android 13 and later
 * requests the notification permission before opening Dashbord. The intent extra
 * PREVENT_CALL_API_IN_START is a shared flag that skips exactly one resume: both the permission
 * request and the unsupported-device notice set it.
 */
package jp.co.velbevan.safetylink;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import jp.co.velbevan.safetylink.WebAPI.LoginAPI;
import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.util.LocaleHelper;
import jp.co.velbevan.safetylink.util.Utils;

import org.json.JSONObject;

public class Login extends BaseActivity {

    private final static String TAG = "Login";

    /**
     * Request code for StartActivity; onActivityResult keeps this screen only when that activity
     * returns RESULT_OK.
     */
    private static final int REQ_START = 1;

    /**
     * Request code matched in onRequestPermissionsResult, where any answer, granted or denied,
     * leads on to the dashboard.
     */
    private static final int REQ_PERMISSIONS_POST_NOTIFICATION = 2;

    // onResumeでAPIを呼ばれるのを防ぐためのフラグ
    public static final String PREVENT_CALL_API_IN_START = "prevent_call_api_in_start";

    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setLayout();

        // On a first start StartActivity runs on top of this screen; its result decides in
        // onActivityResult whether this screen is rebuilt or finished.
        if (LocaleHelper.isStart(getApplicationContext())) {
            startActivityForResult(new Intent(this, StartActivity.class), REQ_START);
        }

        // The unsupported-device branch sets the skip flag here in onCreate, before the first
        // onResume, so no automatic login runs underneath its notice.
        checkPlayServices();
    }

    private void setLayout() {
        setContentView(R.layout.activity_login);

        // Focus goes to the container so that no text field holds focus when the screen first
        // shows.
        findViewById(R.id.linearLayout).requestFocus();

        ((EditText)findViewById(R.id.txtServer)).setText(Common.shaerdInstance().GetServer());
        ((EditText)findViewById(R.id.txtUserID)).setText(Common.shaerdInstance().GetUserID());
        ((EditText)findViewById(R.id.txtPassword)).setText(Common.shaerdInstance().GetPasswordOrig());

        // Typed-in login; the automatic login from stored values is chkLogined, called from
        // onResume.
        findViewById(R.id.btnLogin).setOnClickListener(v -> doLogin());

        findViewById(R.id.btnforgetpass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reminder page is built from the server field, so an empty field shows the
                // server placeholder text followed by the "not input" message instead.
                if(((EditText)findViewById(R.id.txtServer)).getText().length() == 0){

                    showErrDlg(getString(R.string.LoginView_server_plch)+getString(R.string.LoginView_err_notinput));
                    return;
                }

                //入力Viewのデータを変数に反映
                Common.shaerdInstance().SetServer(((EditText)findViewById(R.id.txtServer)).getText().toString());

                // The page is the typed server text with "/remind" appended; the text is neither
                // trimmed nor given a scheme.
                Uri uri = Uri.parse(((EditText)findViewById(R.id.txtServer)).getText().toString()+"/remind");
                Intent intent;
                // If no app can view the URI, the ActivityNotFoundException is caught and the tap
                // does nothing.
                try{
                    intent = new Intent(Intent.ACTION_VIEW,uri);
                    startActivity(intent);

                }catch (ActivityNotFoundException e){

                }
            }
        });
        findViewById(R.id.btnHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The help page address comes from a string resource, so it can differ per
                // language.
                Uri uri = Uri.parse(getString(R.string.help_url));
                Intent intent;
                intent = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent);
            }
        });
    }

    /**
     * Only REQ_START is handled; other request codes fall through the switch untouched.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_START:
                if (resultCode == RESULT_OK) {
                    // The chosen language is applied first, then setLayout inflates the views
                    // again so their strings use it and the fields are refilled from Common.
                    LocaleHelper.setAppLang(this);
                    setLayout();
                } else {
                    // Any result other than RESULT_OK, such as leaving StartActivity with back,
                    // closes the login screen as well.
                    finish();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQ_PERMISSIONS_POST_NOTIFICATION:
                // grantResults is not read, so a denial still opens the dashboard.
                goToDashbord();
                break;
        }
    }

    // プッシュ通知から起動した時の処理
    @Override
    protected void onStart() {
        super.onStart();

        Log.d(TAG, "プッシュ通知から起動しました");
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            int id = -1;
            try {
                // bundle.getString returns null for a missing "id", and parseInt throws
                // NumberFormatException for null or non-numeric text, so both cases leave id at
                // -1. Any extras at all, including the skip flag, enter this branch.
                id = Integer.parseInt(bundle.getString("id"));
            } catch (NumberFormatException e) {
            }
            // The id is stored in Common only when a server is stored from an earlier login; a -1
            // from a failed parse is stored as well.
            Log.d(TAG, "ReportID: " + id);

            //ログイン済み？
            if (!Common.shaerdInstance().GetServer().isEmpty()) {
                //はい
                Common.shaerdInstance().PushReportID = id;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // フラグが付いている場合、onResumeでAPIが呼ばれるのを一度だけ防ぐ。
        boolean isPrevented = getIntent().getBooleanExtra(Login.PREVENT_CALL_API_IN_START, false);
        // The extra is removed the first time it is seen, so only this one resume skips both the
        // automatic login and the field refill below.
        if (isPrevented) {
            getIntent().removeExtra(Login.PREVENT_CALL_API_IN_START);
            return;
        }

        // ログイン済みかチェック
        chkLogined();

        // 前回入力した情報をテキストボックスに展開
        String server = Common.shaerdInstance().GetServer();
        String userID = Common.shaerdInstance().GetUserID();
        String password = Common.shaerdInstance().GetPasswordOrig();

        // An empty stored value leaves the field as it is. After a logout clears the user and
        // password, the text already in those fields stays.
        if(!TextUtils.isEmpty(server)){
            ((EditText)findViewById(R.id.txtServer)).setText(server);
        }

        if(!TextUtils.isEmpty(userID)){
            ((EditText)findViewById(R.id.txtUserID)).setText(userID);
        }


        if(!TextUtils.isEmpty(password)){
            ((EditText)findViewById(R.id.txtPassword)).setText(password);
        }

    }

    @Override
    protected void onPause(){
        super.onPause();

        // dialog is only dismissed here when it is non-null.
        if(dialog!=null) dialog.dismiss();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Touches that no child view consumes hide the soft keyboard and move focus back to the
        // container. Returning false leaves the event unhandled.
        InputMethodManager inputMethodManager= (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.linearLayout).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        findViewById(R.id.linearLayout).requestFocus();

        return false;
    }

    //ログイン済みかチェック
    private void chkLogined() {
        String server = Common.shaerdInstance().GetServer();
        String user = Common.shaerdInstance().GetUserID();
        String pass = Common.shaerdInstance().GetPassword();

        // The automatic login needs all three stored values. Logging out in Setting empties the
        // user and password, which stops it here.
        if( server.isEmpty()||user.isEmpty()||pass.isEmpty() ) return;

        //認証処理実行
        LoginAPI login = new LoginAPI(this);
        login.Server = Common.shaerdInstance().GetServer();
        login.UserID = Common.shaerdInstance().GetUserID();
        // The stored password is sent as GetPassword returns it, while doLogin hashes the typed
        // text itself.
        login.Password = Common.shaerdInstance().GetPassword();
        login.OldDeviceID = Common.shaerdInstance().GetOldDeviceToken();
        // A device token is sent only when it differs from the old one; otherwise DeviceID is the
        // empty string. doLogin applies the same rule.
        if(!Common.shaerdInstance().GetOldDeviceToken().equals(Common.shaerdInstance().GetDeviceToken())){
            login.DeviceID = Common.shaerdInstance().GetDeviceToken();
        }else{
            login.DeviceID = "";
        }

        login.Listener = new LoginAPI.LoginListener() {
            @Override
            public void complete(JSONObject json) {
                try {

                    // json.getString and getInt throw JSONException for a missing "usrid" or
                    // "family", and the catch below turns that into the login error dialog.
                    Common.shaerdInstance().SetUUID(json.getString("usrid"));
                    Common.shaerdInstance().SetFamilyNo(json.getInt("family"));

                    // This path opens Dashbord directly, without the notification permission check
                    // that a typed login goes through.
                    Intent intent = new Intent(Login.this, Dashbord.class);

                    startActivity(intent);

                }catch (Exception e){

                    showErrDlg(getString(R.string.LoginView_err_login));
                }
            }
            @Override
            public void fail(int res) {
                //ログインエラー
                showErrDlg(getString(R.string.common_err_incorrect_pass));
                // Only the UUID and family number are cleared; server, user and password stay, so
                // the next resume tries the same credentials again.
                Common.shaerdInstance().SetUUID("");
                Common.shaerdInstance().SetFamilyNo(0);
            }
        };
        // The result comes back through the Listener set above.
        login.Login();
    }

    //Google Playのチェック
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * A user-resolvable error shows the Play services dialog. Any other error shows a notice whose
     * OK finishes this activity. The boolean result is not read by onCreate.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if( resultCode != ConnectionResult.SUCCESS ) {
            if( apiAvailability.isUserResolvableError(resultCode) ) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported by Google Play Services.");
                // the screen ends at OK: no saved login may open the dashboard under the notice
                getIntent().putExtra(Login.PREVENT_CALL_API_IN_START, true);
                showDlg("この端末はプッシュ通知に対応していません。", (d, w) -> finish());
            }
            return false;
        }
        return true;
    }

    private void requestPostNotificationPermission() {
        // the resume after the system's dialog must not log in and open the dashboard again
        getIntent().putExtra(Login.PREVENT_CALL_API_IN_START, true);
        // The answer arrives in onRequestPermissionsResult under
        // REQ_PERMISSIONS_POST_NOTIFICATION.
        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.POST_NOTIFICATIONS
                },
                REQ_PERMISSIONS_POST_NOTIFICATION);
    }

    /**
     * Opens the system notification settings page for this app's package directly, with no dialog
     * first.
     */
    private void showAlertExplainPostNotificationPermissionSetting() {
        // 目指す画面を設定
        Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, "jp.co.velbevan.safetylink");
        // 設定画面へ
        startActivity(intent);
    }

    private void doLogin() {
        // URL
        final String linkServer = Utils.toSmallAscii(false, ((EditText) findViewById(R.id.txtServer)).getText().toString()).trim();
        final String user = Utils.toSmallAscii(false,((EditText) findViewById(R.id.txtUserID)).getText().toString()).trim().trim();
        final String pass = ((EditText) findViewById(R.id.txtPassword)).getText().toString();

        // Fields are checked in the order server, user, password. The first empty one shows its
        // placeholder text plus the "not input" message, and the login stops there.
        if (linkServer.length() == 0) {
            showErrDlg(getString(R.string.LoginView_server_plch) + getString(R.string.LoginView_err_notinput));
            return;
        }

        if (user.length() == 0) {
            showErrDlg(getString(R.string.LoginView_user_plch) + getString(R.string.LoginView_err_notinput));
            return;
        }

        if (pass.length() == 0) {
            showErrDlg(getString(R.string.LoginView_pass_plch) + getString(R.string.LoginView_err_notinput));
            return;
        }

        //認証処理実行
        LoginAPI logAPI = new LoginAPI(this);
        logAPI.Server = linkServer;
        logAPI.UserID = user;
        // The API receives Common.md5 of the typed text, while SetPassword below receives the
        // typed text itself.
        logAPI.Password = Common.md5(pass);
        logAPI.OldDeviceID = Common.shaerdInstance().GetOldDeviceToken();
        if(!Common.shaerdInstance().GetOldDeviceToken().equals(Common.shaerdInstance().GetDeviceToken())){
            logAPI.DeviceID = Common.shaerdInstance().GetDeviceToken();
        }else{
            logAPI.DeviceID = "";
        }

        logAPI.Listener = new LoginAPI.LoginListener() {
            @Override
            public void complete(JSONObject json) {
                try {
                    // Stored values change only after the server accepts. If the JSON read then
                    // fails, server, user and password are already saved even though an error is
                    // shown.
                    Common.shaerdInstance().SetServer(linkServer);
                    Common.shaerdInstance().SetUserID(user);
                    Common.shaerdInstance().SetPassword(pass);
                    Common.shaerdInstance().SetUUID(json.getString("usrid"));
                    Common.shaerdInstance().SetFamilyNo(json.getInt("family"));
                    // Opening the dashboard waits for the notification permission step on newer
                    // Android versions.
                    validPermissionAndGoToDashbord();
                }catch (Exception e){
                    showErrDlg(getString(R.string.LoginView_err_login));
                }
            }
            @Override
            public void fail(int res) {
                //ログインエラー
                switch (res){
                    // Codes 100 and 600 get their own messages. Any other code is appended in
                    // parentheses to the generic error, e.g. 500 shows the login error followed by
                    // "(500)".
                    case 100:
                        showErrDlg(getString(R.string.LoginView_err_invalid));
                        break;
                    case 600:
                        showErrDlg(getString(R.string.LoginView_err_600));
                        break;
                    default:
                        showErrDlg(getString(R.string.LoginView_err_login)+"("+res+")");
                }
            }
        };
        logAPI.Login();
    }

    // 「通知」のパーミッションをチェック
    private void validPermissionAndGoToDashbord() {
        // The notification permission is requested at runtime only from API 33 (TIRAMISU); older
        // versions go straight on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // If the permission is already granted, the dashboard opens now. Otherwise it opens
            // from onRequestPermissionsResult once the user has answered.
            if (ContextCompat.checkSelfPermission(Login.this, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {
                // POST_NOTIFICATIONS パーミッションを許可した状態とみなす
                goToDashbord();
            } else {
                // どちらの場合もパーミッションをリクエストする
                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    requestPostNotificationPermission();
                } else {
                    requestPostNotificationPermission();
                }
            }
        } else {
            // android 13 未満では「通知」パーミッションリクエストは不要
            goToDashbord();
        }
    }

    // ログイン後のトップ画面へ
    private void goToDashbord() {
        // Login is not finished here, so returning to it resumes it and runs onResume again.
        Intent intent = new Intent(Login.this, Dashbord.class);
        startActivity(intent);
    }
}
