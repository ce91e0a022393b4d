/*
 * Shows the stored server and user ID and lets the user change settings that are written straight
 * to the Common singleton. Logout clears the login values and returns RESULT_LOGOUT. The location
 * toggle saves on every change. The push button opens the system app details page. The language
 * picker stores the locale through LocaleHelper and sets RESULT_CHANGE_LANG for the caller.
 */
package jp.co.velbevan.safetylink;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.util.LocaleHelper;

public class Setting extends BaseActivity {

    /**
     * Result codes that the calling activity receives when this screen closes.
     */
    public final static int RESULT_LOGOUT = 100;
    public final static int RESULT_CHANGE_LANG = 101;

    private LinearLayout layoutSettingNotification;

    private ToggleButton toggleSenPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();

        //サーバーURL
        ((TextView)findViewById(R.id.txtServer)).setText(Common.shaerdInstance().GetServer());
        //ユーザID
        ((TextView)findViewById(R.id.txtUID)).setText(Common.shaerdInstance().GetUserID());

        //ログアウトボタン
        findViewById(R.id.btnLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The result is set before finish so the caller receives it. The server is not
                // cleared, so it is still filled in on the next login.
                setResult(RESULT_LOGOUT, null);

                Common.shaerdInstance().SetUserID("");
                Common.shaerdInstance().SetUUID("");
                Common.shaerdInstance().SetPassword("");
                Common.shaerdInstance().SetFamilyNo(0);

                finish();
            }
        });

        //位置情報を送るボタン
        ((ToggleButton)findViewById(R.id.toggleSenPos)).setChecked
                (Common.shaerdInstance().GetSendLoc());

        ((ToggleButton)findViewById(R.id.toggleSenPos)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Each change is saved at once; there is no separate save step.
                Common.shaerdInstance().SetSendLoc(b);
            }
        });

        //プッシュ通知設定ボタン
        findViewById(R.id.btnPush).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent setting = new Intent();
                setting.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Opens the system details page for this app's package, where its notification
                // switches are reached.
                setting.setData(Uri.parse("package:jp.co.velbevan.safetylink"));
                startActivity(setting);
            }
        });

        //言語選択
        ((TextView)findViewById(R.id.txtLanguage)).setText(LocaleHelper.getLangString(this));
        findViewById(R.id.layoutLanguage).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(getString(R.string.Locale_language));
                builder.setItems(
                        Common.shaerdInstance().LANG_LIST,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                int lang = LocaleHelper.LOCALE_JAPAN;
                                // Row 0 means Japanese and any other row means English. The label
                                // shown is LANG_LIST at the locale constant, not at the tapped
                                // row.
                                if(which==0){
                                    lang=LocaleHelper.LOCALE_JAPAN;
                                }else{
                                    lang=LocaleHelper.LOCALE_ENGLISH;
                                }

                                ((TextView)findViewById(R.id.txtLanguage)).setText(
                                        Common.shaerdInstance().LANG_LIST[lang]);

                                LocaleHelper.setLocale(getApplicationContext(), lang);
                                // The screen stays open after choosing; the caller gets
                                // RESULT_CHANGE_LANG when the user leaves.
                                setResult(RESULT_CHANGE_LANG);
                            }
                        });

                builder.show();
            }
        });
    }

    private void initView() {
        layoutSettingNotification = (LinearLayout) findViewById(R.id.layoutSettingNotification);
        toggleSenPos = (ToggleButton) findViewById(R.id.toggleSenPos);
    }

    @Override
    public void onResume(){
        super.onResume();
    }



}
