/*
 * Shows one family member's answer as read-only rows, built from the listItem and answer extras
 * that Answer passes in. onCreate appends rows to a single layout in a fixed order: name, answer
 * date, each question and answer, photo and voice, comment, and location. Photo and voice taps
 * download the file with DownLoadFileAPI and open it through a FileProvider chooser, while a
 * location tap opens a map query. Nothing is returned to the caller.
 */
package jp.co.velbevan.safetylink;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;

import jp.co.velbevan.safetylink.WebAPI.DownLoadFileAPI;
import jp.co.velbevan.safetylink.model.AnswerData;
import jp.co.velbevan.safetylink.model.AnswerListData;

/**
 * 家族の安否・アンケート回答画面
 */
public class AnswerFamily extends BaseActivity {

    /**
     * Builds the screen once from the extras; the server is contacted only when a photo or voice
     * link is tapped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_family);
        LayoutInflater inflater = getLayoutInflater();

        // 選択リストの選択情報と回答情報を引き継ぎ
        AnswerListData list = (AnswerListData) getIntent().getSerializableExtra("listItem");
        // Declared final because the anonymous listeners below read it; both extras must be
        // present, since neither is checked.
        final AnswerData answer = (AnswerData) getIntent().getSerializableExtra("answer");

        // タイトル・発信日を表示
        ((TextView)findViewById(R.id.txtTitle)).setText(answer.MessageTitle);
        ((TextView)findViewById(R.id.txtDate)).setText(list.DateTime);

        // Every row is appended here, so the order of the addView calls is the order on screen.
        LinearLayout flayout = findViewById(R.id.FamilyLayout);

        // 氏名
        {
            // Each row uses the shared row template with the arrow hidden, because rows here have
            // no action.
            View v = inflater.inflate(R.layout.parts_ans_normal, null);
            TextView title = v.findViewById(R.id.txtTitle);
            title.setText(getString(R.string.AnsFamilyView_name));
            TextView value = v.findViewById(R.id.txtValue);
            value.setText(answer.UserName);
            v.findViewById(R.id.imgArrow).setVisibility(View.GONE);
            flayout.addView(v);
        }

        // 回答日時
        {
            View v = inflater.inflate(R.layout.parts_ans_normal, null);
            TextView title = v.findViewById(R.id.txtTitle);
            title.setText(getString(R.string.AnsFamilyView_ans_date));
            TextView value = v.findViewById(R.id.txtValue);
            value.setText(answer.DateTime);
            v.findViewById(R.id.imgArrow).setVisibility(View.GONE);
            flayout.addView(v);
        }

        // カスタマイズ質問
        for(int i = 0; i < answer.Answer.size(); i++){
            AnswerData.QAData data = answer.Answer.get(i);
            View v = inflater.inflate(R.layout.parts_ans_normal, null);
            TextView title = v.findViewById(R.id.txtTitle);
            title.setText(data.Question);
            TextView value = v.findViewById(R.id.txtValue);
            value.setText(data.Answer);
            v.findViewById(R.id.imgArrow).setVisibility(View.GONE);
            flayout.addView(v);
        }

        // 写真・音声
        {
            // Photo and voice share one row, and each half is configured independently.
            final View v = inflater.inflate(R.layout.parts_ans_phavo, null);
            // A non-empty Photo value becomes a link; an empty one shows the "no image" text and
            // adds no listener.
            if(answer.Photo.length() > 0) {
                TextView photo = v.findViewById(R.id.txtPhoto);
                photo.setPaintFlags(photo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                photo.setTextColor(getResources().getColor(R.color.color_01));
                photo.setText(getString(R.string.AnsFamilyView_img));
                v.findViewById(R.id.btnPhoto).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Downloads by the Photo value; complete receives the name of the stored
                        // file, and fail receives a numeric error code.
                        new DownLoadFileAPI(AnswerFamily.this).Download(answer.Photo, new DownLoadFileAPI.DownloadListener() {
                            @Override
                            public void complete(String name) {
                                // ファイルを開く
                                try{
                                // The file is looked up by that name in the app's private files
                                // directory.
                                File path = new File(getFilesDir(), "");
                                File file = new File(path, name);
                                // A content URI under the configured authority lets the viewer app
                                // read the private file; a failure here is caught below.
                                Uri uri = FileProvider.getUriForFile(AnswerFamily.this, getString(R.string.authority), file);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(uri, getContentResolver().getType(uri));
                                // Grants the chosen app temporary read access to this URI only.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(Intent.createChooser(intent, null));
                                }catch (Exception ex){
                                    // Any failure resolving or launching the file shows the
                                    // open-error dialog instead of crashing.
                                    showErrDlg(getString(R.string.common_err_open));
                                }

                            }
                            @Override
                            public void fail(int iErr) {
                                // The error code is appended in parentheses after the
                                // communication-error message.
                                showErrDlg(getString(R.string.common_err_communicati) + "(" + iErr + ")");
                            }
                        });
                    }
                });
            }
            else{
                ((TextView)v.findViewById(R.id.txtPhoto)).setText(getString(R.string.AnsFamilyView_noimg));
            }
            // Voice follows the same rule as photo: a non-empty value becomes a link, and an empty
            // one shows a placeholder.
            if(answer.Voice.length() > 0) {
                TextView voice = v.findViewById(R.id.txtVoice);
                voice.setPaintFlags(voice.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                voice.setTextColor(getResources().getColor(R.color.color_01));
                voice.setText(getString(R.string.AnsFamilyView_voice));
                v.findViewById(R.id.btnVoice).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Downloads by the Voice value, with the same open and error handling as
                        // the photo.
                        new DownLoadFileAPI(AnswerFamily.this).Download(answer.Voice, new DownLoadFileAPI.DownloadListener() {
                            @Override
                            public void complete(String name) {
                                // ファイルを開く
                                try{
                                    File path = new File(getFilesDir(), "");
                                    File file = new File(path, name);
                                    Uri uri = FileProvider.getUriForFile(AnswerFamily.this, getString(R.string.authority), file);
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
            }
            else{
                ((TextView)v.findViewById(R.id.txtVoice)).setText(getString(R.string.AnsFamilyView_novoice));
            }
            // The combined photo/voice row is added only after both halves are set.
            flayout.addView(v);
        }

        // コメント
        {
            View v = inflater.inflate(R.layout.parts_ans_normal, null);
            TextView title = v.findViewById(R.id.txtTitle);
            title.setText(getString(R.string.AnsFamilyView_coment));
            TextView value = v.findViewById(R.id.txtValue);
            value.setText(answer.Coment);
            v.findViewById(R.id.imgArrow).setVisibility(View.GONE);
            flayout.addView(v);
        }

        // 現在地
        {
            View v = inflater.inflate(R.layout.parts_ans_normal, null);
            TextView title = v.findViewById(R.id.txtTitle);
            title.setText(getString(R.string.AnsFamilyView_geo));
            TextView value = v.findViewById(R.id.txtValue);
            // The address is always styled as a link, even when no coordinates exist.
            value.setPaintFlags(value.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            value.setTextColor(getResources().getColor(R.color.color_01));
            value.setText(answer.Adress);
            v.findViewById(R.id.imgArrow).setVisibility(View.GONE);
            // The map tap is wired only when lat is non-empty; lon is not checked.
            if(answer.lat.length() > 0){
                // 地図表示
                v.findViewById(R.id.btnItem).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The query is "lat,lon"; for example, lat 35.68 and lon 139.76 give
                        // q=35.68,139.76.
                        Uri intentUri = Uri.parse("https://maps.google.com/maps?q=" + answer.lat + "," + answer.lon);
                        Intent i = new Intent(Intent.ACTION_VIEW, intentUri);
                        startActivity(i);
                    }
                });
            }
            // The location row is the last row on the screen.
            flayout.addView(v);
        }

    }

}
