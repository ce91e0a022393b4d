/*
 * Shows one message's details and the user's own answer, built from two serialized extras: the
 * list entry (AnswerListData) and the answer (AnswerData). onCreate fills in the title, date,
 * content and attachment row, then uses the flags Unanswered, Accepting and AnswerRequestFlg to
 * decide whether the unanswered label, the answer button, the own-answer section and the family
 * section are shown. Tapping the attachment, photo or voice downloads it with DownLoadFileAPI and
 * opens the saved file through FileProvider. The answer button loads the questions with
 * AnswerQAAPI and starts AnswerReg for a result, and a family row loads that member's answer with
 * AnswerFamilyAPI and opens AnswerFamily. When AnswerReg returns RESULT_OK, this screen finishes.
 */
package jp.co.velbevan.safetylink;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;

import jp.co.velbevan.safetylink.WebAPI.AnswerFamilyAPI;
import jp.co.velbevan.safetylink.WebAPI.AnswerQAAPI;
import jp.co.velbevan.safetylink.WebAPI.DownLoadFileAPI;
import jp.co.velbevan.safetylink.model.AnswerData;
import jp.co.velbevan.safetylink.model.AnswerListData;
import jp.co.velbevan.safetylink.model.AnswerRegData;

/**
 * 安否・アンケート回答画面
 */
public class Answer extends BaseActivity {

    /**
     * Request code passed to startActivityForResult when AnswerReg is opened; onActivityResult
     * compares against it to recognise that screen's return.
     */
    private final static int ANSWERREG_ACT = 100;

    // 選択リストの情報
    private AnswerListData _list = null;

    // 回答情報
    private AnswerData _data = null;

    /**
     * Builds the whole screen in one pass from the intent extras; nothing is refreshed later, so
     * the screen shows the snapshot the caller passed in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer);
        // One inflater is reused for every row added below.
        LayoutInflater inflater = getLayoutInflater();

        // 選択リストの選択情報と回答情報を引き継ぎ
        _list = (AnswerListData) getIntent().getSerializableExtra("listItem");
        // The caller must supply both extras with these types, because every later step
        // dereferences _list and _data without checking them.
        _data = (AnswerData) getIntent().getSerializableExtra("answer");

        // タイトル・発信日を表示
        ((TextView)findViewById(R.id.txtTitle)).setText(_data.MessageTitle);
        ((TextView)findViewById(R.id.txtDate)).setText(_list.DateTime);

        // メッセージを表示
        ((TextView)findViewById(R.id.txtcontent)).setText(_data.Content);

        // 添付欄は、あれば、あり処理・無ければ、なし処理
        if(_data.Attach.length() > 1) {
            // This branch runs only when Attach is longer than one character, so an empty or
            // one-character value gets the "no attachment" text instead.
            TextView attach = findViewById(R.id.txtAttache);
            // An underline plus color_01 make the text look like a link; the same styling is used
            // for photo, voice and location.
            attach.setPaintFlags(attach.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            attach.setTextColor(getResources().getColor(R.color.color_01));
            attach.setText(getString(R.string.AnsConfView_attache));
            // The listener goes on btnAttache, not on the text, so the tap is taken by the button
            // in the row.
            findViewById(R.id.btnAttache).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Downloads by the Attach value; on success complete receives the name of the
                    // stored file, and on error fail receives a numeric code.
                    new DownLoadFileAPI(Answer.this).Download(_data.Attach, new DownLoadFileAPI.DownloadListener() {
                        @Override
                        public void complete(String name) {
                            // ファイルを開く
                            try{
                                // The downloaded file is looked up by that name in the app's
                                // private files directory.
                                File path = new File(getFilesDir(), "");
                                File file = new File(path, name);
                                // Wraps the private file in a content URI under the configured
                                // authority so another app can be given access to it; a file
                                // outside the provider's paths throws and is caught below.
                                Uri uri = FileProvider.getUriForFile(Answer.this, getString(R.string.authority), file);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The MIME type comes from the content resolver, so the chooser
                                // offers apps suited to the file's kind.
                                intent.setDataAndType(uri, getContentResolver().getType(uri));
                                // Grants the chosen app temporary read access to this URI only.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // A chooser with no title always lets the user pick the viewer
                                // app.
                                startActivity(Intent.createChooser(intent, null));
                            }catch (Exception ex){
                                // Any failure while resolving or launching, including when no app
                                // can open the file, shows the open-error dialog instead of
                                // crashing.
                                showErrDlg(getString(R.string.common_err_open));
                            }
                        }
                        @Override
                        public void fail(int iErr) {
                            // The server or network error code is appended in parentheses; for
                            // example, code 3 produces the communication message followed by
                            // "(3)".
                            showErrDlg(getString(R.string.common_err_communicati) + "(" + iErr + ")");
                        }
                    });
                }
            });
        }
        else {
            ((TextView)findViewById(R.id.txtAttache)).setText(getString(R.string.AnsConfView_noattache));
        }

        // 回答済み、または回答不要の場合、未回答テキストを不可視に
        if(!_list.Unanswered || !_data.AnswerRequestFlg){
            // The label stays visible only when Unanswered and AnswerRequestFlg are both true.
            findViewById(R.id.txtNoAns).setVisibility(View.GONE);
        }

        // 回答有効期限内で、回答可能の場合はボタンを動かす。
        if(_list.Accepting && _data.AnswerRequestFlg) {
            // The button is active only while answers are accepted and an answer is requested; in
            // every other case it is hidden below.
            findViewById(R.id.btnAnswer).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The questions are fetched from the server each time the button is tapped,
                    // keyed by the message ID.
                    new AnswerQAAPI(Answer.this).GetQA(_list.MessageID, new AnswerQAAPI.AnswerQAListener() {
                        @Override
                        public void complete(AnswerRegData param) {
                            // MessageID and DateTime are copied from the list entry into the
                            // fetched data before it is handed to AnswerReg.
                            param.MessageID = _list.MessageID;
                            param.DateTime = _list.DateTime;
                            Intent intent = new Intent(Answer.this, AnswerReg.class);
                            intent.putExtra("answer", param);
                            // Started for a result so that onActivityResult can close this screen
                            // after a successful registration.
                            startActivityForResult(intent, ANSWERREG_ACT);
                        }
                        @Override
                        public void fail(int iErr) {
                            showErrDlg(getString(R.string.common_err_communicati) + "(" + iErr + ")");
                        }
                    });
                }
            });
        }
        else{
            findViewById(R.id.btnAnswer).setVisibility(View.GONE);
        }

        // 未回答は非表示。
        LinearLayout anslayout = findViewById(R.id.AnswerLayout);
        // The own-answer section appears only when the message is answered and an answer was
        // requested; for example, Unanswered=false with AnswerRequestFlg=true adds the rows below.
        if(_list.Unanswered || !_data.AnswerRequestFlg) {
            anslayout.setVisibility(View.GONE);
        }
        else {
            // 回答日時
            {
                // Each row is inflated with no parent and then attached with addView; the arrow is
                // hidden because the row has no action.
                View v = inflater.inflate(R.layout.parts_ans_normal, null);
                TextView title = v.findViewById(R.id.txtTitle);
                title.setText(getString(R.string.AnsConfView_ans_date));
                TextView value = v.findViewById(R.id.txtValue);
                value.setText(_data.DateTime);
                v.findViewById(R.id.imgArrow).setVisibility(View.GONE);
                anslayout.addView(v);
            }

            // カスタマイズ質問
            for (int i = 0; i < _data.Answer.size(); i++) {
                AnswerData.QAData data = _data.Answer.get(i);
                View v = inflater.inflate(R.layout.parts_ans_normal, null);
                TextView title = v.findViewById(R.id.txtTitle);
                title.setText(data.Question);
                TextView value = v.findViewById(R.id.txtValue);
                value.setText(data.Answer);
                v.findViewById(R.id.imgArrow).setVisibility(View.GONE);
                anslayout.addView(v);
            }

            // 写真・音声
            {
                // Photo and voice share one row, and each half independently becomes either a link
                // or a placeholder.
                final View v = inflater.inflate(R.layout.parts_ans_phavo, null);
                // Any non-empty Photo value enables the link; an empty one shows the "no image"
                // text and adds no listener.
                if (_data.Photo.length() > 0) {
                    TextView photo = v.findViewById(R.id.txtPhoto);
                    photo.setPaintFlags(photo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    photo.setTextColor(getResources().getColor(R.color.color_01));
                    photo.setText(getString(R.string.AnsConfView_img));
                    v.findViewById(R.id.btnPhoto).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            new DownLoadFileAPI(Answer.this).Download(_data.Photo, new DownLoadFileAPI.DownloadListener() {
                                @Override
                                public void complete(String name) {
                                    // ファイルを開く
                                    try{
                                        File path = new File(getFilesDir(), "");
                                        File file = new File(path, name);
                                        Uri uri = FileProvider.getUriForFile(Answer.this, getString(R.string.authority), file);
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setDataAndType(uri, getContentResolver().getType(uri));
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        startActivity(Intent.createChooser(intent, null));
                                    }catch (Exception ex){
                                        showErrDlg(getString(R.string.common_err_open));
                                    }
                                }
                                @Override
                                public void fail(int iErr) {
                                    showErrDlg(getString(R.string.common_err_communicati) + "(" + iErr + ")");
                                }
                            });
                        }
                    });
                } else {
                    ((TextView) v.findViewById(R.id.txtPhoto)).setText(getString(R.string.AnsConfView_noimg));
                }
                // Voice follows the same rule: a non-empty value becomes a link, and an empty one
                // shows the "no voice" text.
                if (_data.Voice.length() > 0) {
                    TextView voice = v.findViewById(R.id.txtVoice);
                    voice.setPaintFlags(voice.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    voice.setTextColor(getResources().getColor(R.color.color_01));
                    voice.setText(getString(R.string.AnsConfView_voice));
                    v.findViewById(R.id.btnVoice).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            new DownLoadFileAPI(Answer.this).Download(_data.Voice, new DownLoadFileAPI.DownloadListener() {
                                @Override
                            public void complete(String name) {
                                // ファイルを開く
                                try{
                                    File path = new File(getFilesDir(), "");
                                    File file = new File(path, name);
                                    Uri uri = FileProvider.getUriForFile(Answer.this, getString(R.string.authority), file);
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(uri, getContentResolver().getType(uri));
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(Intent.createChooser(intent, null));
                                }catch (Exception ex){
                                    showErrDlg(getString(R.string.common_err_open));
                                }
                            }
                                @Override
                                public void fail(int iErr) {
                                    showErrDlg(getString(R.string.common_err_communicati) + "(" + iErr + ")");
                                }
                            });
                        }
                    });
                } else {
                    ((TextView) v.findViewById(R.id.txtVoice)).setText(getString(R.string.AnsConfView_novoice));
                }
                // The row is added only after both halves are configured.
                anslayout.addView(v);
            }

            // コメント
            {
                View v = inflater.inflate(R.layout.parts_ans_normal, null);
                TextView title = v.findViewById(R.id.txtTitle);
                title.setText(getString(R.string.AnsConfView_coment));
                TextView value = v.findViewById(R.id.txtValue);
                value.setText(_data.Coment);
                v.findViewById(R.id.imgArrow).setVisibility(View.GONE);
                anslayout.addView(v);
            }

            // 現在地
            {
                View v = inflater.inflate(R.layout.parts_ans_normal, null);
                TextView title = v.findViewById(R.id.txtTitle);
                title.setText(getString(R.string.AnsConfView_geo));
                TextView value = v.findViewById(R.id.txtValue);
                value.setPaintFlags(value.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                value.setTextColor(getResources().getColor(R.color.color_01));
                // The address is always styled as a link, but a tap does something only when lat
                // is non-empty.
                value.setText(_data.Adress);
                v.findViewById(R.id.imgArrow).setVisibility(View.GONE);
                if (_data.lat.length() > 0) {
                    // 地図表示
                    v.findViewById(R.id.btnItem).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Builds a map query of the form "lat,lon"; for example, lat 35.68 and
                            // lon 139.76 give q=35.68,139.76.
                            Uri intentUri = Uri.parse("https://maps.google.com/maps?q=" + _data.lat + "," + _data.lon);
                            Intent i = new Intent(Intent.ACTION_VIEW, intentUri);
                            startActivity(i);
                        }
                    });
                }
                anslayout.addView(v);
            }
        }

        // 家族の安否を表示
        LinearLayout flayout = findViewById(R.id.FamilyLayout);
        // The family section is shown only when at least one family entry exists and an answer was
        // requested; otherwise it is hidden.
        if(_data.Familys.size() > 0 && _data.AnswerRequestFlg) {
            for (int i = 0; i < _data.Familys.size(); i++) {
                AnswerData.AnswerFamilyData data = _data.Familys.get(i);
                View v = inflater.inflate(R.layout.parts_ans_normal, null);
                TextView title = (TextView) v.findViewById(R.id.txtTitle);
                title.setText(data.Name);
                TextView value = (TextView) v.findViewById(R.id.txtValue);
                // A date longer than one character means the member has answered, so the row
                // becomes tappable; otherwise the grey "no answer" text is shown.
                if (data.Date.length() > 1) {
                    value.setText(data.Date);
                    Button btn = (Button) v.findViewById(R.id.btnItem);
                    // The member number is stored in the button's tag, so the click handler knows
                    // which member to load; it is cast back to Integer in onClick.
                    btn.setTag(Integer.valueOf(data.Number));
                    btn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Here v is the tapped button, so its tag gives the number of the
                            // member whose answer is fetched for this message.
                            new AnswerFamilyAPI(Answer.this).GetAnswer(_list.MessageID, (Integer) v.getTag(), new AnswerFamilyAPI.AnswerFamilyListener() {
                                @Override
                                public void complete(AnswerData param) {
                                    Intent intent = new Intent(Answer.this, AnswerFamily.class);
                                    // The same list entry is passed on so AnswerFamily can show
                                    // the message date; it is started without a result.
                                    intent.putExtra("listItem", _list);
                                    intent.putExtra("answer", param);
                                    startActivity(intent);
                                }
                                @Override
                                public void fail(int iErr) {
                                    showErrDlg(getString(R.string.common_err_communicati) + "(" + iErr + ")");
                                }
                            });
                        }
                    });
                } else {
                    // color_19 and the "no answer" text mark a member without an answer, and the
                    // arrow is hidden because no action is attached.
                    value.setTextColor(getResources().getColor(R.color.color_19));
                    value.setText(getString(R.string.MessageListCell_noans));
                    v.findViewById(R.id.imgArrow).setVisibility(View.GONE);
                }
                flayout.addView(v);
            }
        }
        else {
            flayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from AnswerReg closes this screen; a cancelled registration
        // leaves it open.
        if (requestCode == ANSWERREG_ACT && resultCode == RESULT_OK) {
            finish();
        }
    }
}
