/*
 * Shows one answer form for a message passed in as an AnswerRegData extra: the user picks a value
 * for each question, may add a comment, a voice clip of up to 60 seconds, one photo and a choice
 * to send their position, and the form is then submitted through AnswerRegAPI. RegData is the
 * shared state: click handlers write the selections, comment, SendPos, Voice and Photo names into
 * it before progressReg sends it. Camera and album photos both end up as temp.bmp in the app's
 * files directory, and setImage shrinks that file and re-encodes it as temp.jpg. While AnsLocation
 * is active, from creation or onResume until onPause, it writes latitude, longitude and an address
 * string into Common's shared instance. When RegData.Ext_link is non-zero, a follow-up JanpiReg
 * screen can be opened, and its RESULT_OK closes this screen as well.
 */
package jp.co.velbevan.safetylink;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.velbevan.safetylink.WebAPI.AnswerRegAPI;
import jp.co.velbevan.safetylink.WebAPI.DownLoadFileAPI;
import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.model.AnswerRegData;
import jp.co.velbevan.safetylink.util.BitmapUtil;
import jp.co.velbevan.safetylink.util.FileUtil;
import jp.co.velbevan.safetylink.util.Utils;

public class AnswerReg extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * the camera, album and JanpiReg results apart.
     */
    static final int REQ_CAMERA = 100;
    static final int REQ_ALBUM = 200;
    static final int REQ_JANPI = 300;

    /**
     * Pixel caps that setImage applies before the photo is re-encoded as JPEG.
     */
    static final int MAX_PHOTO_WIDTH = 2448;
    static final int MAX_PHOTO_HEIGHT = 3624;

    /**
     * Copies the content behind the first Uri into the file path of the second Uri on a background
     * thread. A non-cancelable spinner blocks the screen meanwhile, and setImage runs when the
     * copy succeeds. The album flow uses it so the picked image lands in temp.bmp like a camera
     * shot.
     */
    public class DLContentTask extends AsyncTask<Uri, Void, Boolean> {
        private ProgressDialog progress = null;
        private Context context;

        public DLContentTask(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // The spinner is created only when a context was given, which is why onPostExecute
            // checks progress for null before dismissing it.
            if (this.context != null)
            {
                progress = new ProgressDialog(this.context);
                progress.setMessage(getString(R.string.common_processing));
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.setCancelable(false);
                progress.show();
            }
        }

        @Override
        protected Boolean doInBackground(Uri... params) {
            BufferedInputStream in = null;
            BufferedOutputStream out = null;

            try {
                // Arguments are read in order: source first, then destination. If only one Uri is
                // passed, params[1] throws inside the try, the catch turns that into false, and no
                // image is set.
                Uri srcUri = params[0];
                Uri dstUri = params[1];

                in = new BufferedInputStream(this.context.getContentResolver().openInputStream(srcUri));
                // getPath is used as a filesystem path, so the destination must be a file Uri.
                // Passing false to FileOutputStream overwrites the file instead of appending to
                // it.
                out = new BufferedOutputStream(new FileOutputStream(new File(dstUri.getPath()), false));

                byte[] buf = new byte[4096];
                int size = 0;

                // read returns -1 at end of stream; each pass writes only the bytes actually read,
                // so a short final chunk of, say, 1000 bytes is not padded to the 4096-byte
                // buffer.
                while(-1 != (size = in.read(buf))){
                    out.write(buf, 0, size);
                }
                out.flush();
                return true;
            } catch (Exception e) {
                // Any failure, such as an unreadable source, reports false, so onPostExecute skips
                // setImage and the previous preview stays.
                return false;
            } finally {
                // Both streams are closed whatever the outcome, and exceptions from close are
                // ignored so they cannot replace the returned result.
                if (in != null){try {in.close();} catch (IOException e) {}}
                if (out != null){try {out.close();} catch (IOException e) {}}
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result)
            {
                // onPostExecute runs on the main thread, so setImage can touch the views directly.
                setImage();
            }
            if (progress != null)
            {
                // The spinner is dismissed only after setImage returns, so it also covers the
                // resize and JPEG encoding.
                progress.dismiss();
            }
        }
    }

    /**
     * Loaded from the "answer" extra in onCreate. Every handler below reads or changes it, and it
     * is handed whole to AnswerRegAPI and to JanpiReg.
     */
    public AnswerRegData RegData = null;

    private RadioGroup grpLoc;
    private RadioButton radioNotSend;
    private RadioButton radioSend;
    private ImageButton btnVoice;
    private TextView txtVoice;
    private ImageButton btnDelVoice;
    private Button btnVoiceEnd;
    private View VoiceLayout;
    private ImageView imgPhoto;
    private ImageButton btnDelPhoto;
    private ImageButton btnPhoto;
    private TextView txtSec;
    private Button btnReg;
    private Button btnRegist;
    private Button btnCan;

    private TextView txtTitle;
    private TextView txtDate;
    private Button btnAttache;
    private TextView txtcontent;
    private TextView txtAttache;

    /**
     * Value TextView of the question whose picker is open. The picker's item handler reads the
     * AnswerItemData back from this view's tag.
     */
    private TextView _SelectItem = null;
    /**
     * Created fresh for each recording in the btnVoice handler, then stopped and released by
     * either btnVoiceEnd or CDownTimer.onFinish.
     */
    private MediaRecorder _recorder = null;
    private LinearLayout AnswerLayout;
    /**
     * Runs only while a recording is in progress. btnVoiceEnd cancels it.
     */
    private CDownTimer _CDown = null;

    private AnsLocation ansLocation = null;

    /**
     * Counts down the recording limit. Each tick refreshes the seconds label, and on finish it
     * stops the recorder and shows the saved-voice indicators, the same view changes btnVoiceEnd
     * makes.
     */
    public class CDownTimer extends CountDownTimer {

        public CDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            _recorder.stop();
            _recorder.release();
            VoiceLayout.setVisibility(View.INVISIBLE);
            txtVoice.setVisibility(View.VISIBLE);
            btnDelVoice.setVisibility(View.VISIBLE);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates: with 59500 ms left the label shows 59 followed by the
            // seconds suffix.
            txtSec.setText(Long.toString(millisUntilFinished/1000) + getString(R.string.VoiceRecordView_rec_sec));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_reg);

        LayoutInflater inflater = getLayoutInflater();

        // On API 23 and later, check_M_Permission creates AnsLocation only when fine location is
        // already granted; otherwise onRequestPermissionsResult creates it later. Before API 23,
        // permissions are granted at install time, so location tracking starts here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            check_M_Permission();
        }else{
            ansLocation = new AnsLocation(this);
        }

        // 各種View整理
        initView();

        // The caller must supply an AnswerRegData under "answer", because the next lines read its
        // fields without a null check.
        RegData = (AnswerRegData) this.getIntent().getSerializableExtra("answer");

        txtTitle.setText(RegData.MessageTitle);
        txtDate.setText(RegData.DateTime);
        txtcontent.setText(RegData.Content);

        // An Attach string longer than one character counts as an attachment, and the label is
        // then styled as a link. The btnAttache handler uses the same test before downloading.
        if (RegData.Attach.length() > 1) {
            txtAttache.setPaintFlags(txtAttache.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            txtAttache.setTextColor(getResources().getColor(R.color.color_01));
            txtAttache.setText(getString(R.string.AnsRegstView_attache));
        } else {
            txtAttache.setText(getString(R.string.AnsRegstView_noattache));
        }

        AnswerLayout = (LinearLayout) findViewById(R.id.AnswerLayout);

        // Builds one row per question. Each row's button tag holds the value TextView, and that
        // TextView's tag holds the AnswerItemData, so a click finds its item without keeping an
        // index.
        for(int i = 0; i < RegData.Answers.size() ; i++) {
            final AnswerRegData.AnswerItemData item = RegData.Answers.get(i);

            View addView = inflater.inflate(R.layout.parts_ans_normal, null);
            ((TextView)addView.findViewById(R.id.txtTitle)).setText(item.Question);

            TextView txt = (TextView) addView.findViewById(R.id.txtValue);
            txt.setText(item.SelectedValue);
            txt.setTag(item);

            addView.findViewById(R.id.btnItem).setTag(txt);
            addView.findViewById(R.id.btnItem).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _SelectItem = (TextView) v.getTag();
                    AnswerRegData.AnswerItemData item = (AnswerRegData.AnswerItemData)_SelectItem.getTag();

                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());

                    builder.setTitle(item.Question);
                    // Values() supplies the labels, and the chosen position is then looked up in
                    // SelectItems, so the two are read as being in the same order.
                    builder.setItems(item.Values(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AnswerRegData.AnswerItemData item = (AnswerRegData.AnswerItemData)_SelectItem.getTag();
                            // Both the code and the display value are stored on the item, so the
                            // data that gets sent and the text on screen stay in step.
                            item.SelectedCode = item.SelectItems.get(which).Code;
                            item.SelectedValue = item.SelectItems.get(which).Value;
                            _SelectItem.setText(item.SelectedValue);
                        }
                    });
                    builder.show();
                }
            });
            AnswerLayout.addView(addView);
        }

        // When comments are disabled only the layout is hidden. The registration handler still
        // reads editComment into RegData.Coment.
        if (!RegData.ComentFlg)
        {
            findViewById(R.id.ComentLayout).setVisibility(View.GONE);
        }

        // A separate microphone request. On API 23 and later check_M_Permission may already have
        // asked for it, and both requests end in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1500);
            }
        }
    }

    // 新規登録
    private void progressReg() {
        // Sends RegData. On success the activity finishes with RESULT_OK, or, when Ext_link is
        // non-zero, it first asks whether to open JanpiReg. On failure it stays open with an error
        // dialog.
        AnswerRegAPI api = new AnswerRegAPI(AnswerReg.this);

        api.answerRegist(RegData, new AnswerRegAPI.AnswerRegListener() {
            @Override
            public void complete() {

                // Ext_link 1, 2 and 3 choose the prompt text. Any other non-zero value leaves word
                // empty but still shows the dialog.
                if (RegData.Ext_link != 0)
                {
                    String word = "";
                    //----------------------------------------------
                    if (RegData.Ext_link == 1){ word = getString(R.string.AnswerRegstView_rejist_endT); }
                    if (RegData.Ext_link == 2){ word = getString(R.string.AnswerRegstView_rejist_endJ); }
                    if (RegData.Ext_link == 3){ word = getString(R.string.AnswerRegstView_rejist_endJT);}

                    //-------------------------------------------
                    showConfirmDlg(word, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    Intent newIntent = new Intent(AnswerReg.this, JanpiReg.class);
                                    newIntent.putExtra("data", RegData);
                                    // The outcome comes back through onActivityResult under
                                    // REQ_JANPI.
                                    startActivityForResult(newIntent, REQ_JANPI);

                                    break;
                                }
                                default: {
                                    // Declining JanpiReg still reports the registration as
                                    // done.
                                    setResult(RESULT_OK, null);
                                    finish();

                                    break;
                                }
                            }
                        }
                    });
                }else{
                    setResult(RESULT_OK, null);
                    finish();
                }
            }

            @Override
            public void fail(int resultCode) {
                // The server result code is appended in parentheses after the message, and the
                // form stays filled in so the user can try again.
                showErrDlg(getString(R.string.common_err_regist) + "(" + resultCode + ")");
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btnAttache:{
                // With no attachment the button does nothing.
                if (RegData.Attach.length() > 1)
                {
                    DownLoadFileAPI api = new DownLoadFileAPI(this);
                    api.Download(RegData.Attach, new DownLoadFileAPI.DownloadListener() {
                        @Override
                        public void complete(String fname) {
                            try {
                                // The listener gets a bare file name, which is resolved inside the
                                // internal files directory and exposed through FileProvider under
                                // the authority from resources, so other apps can open it.
                                File path = getFilesDir();
                                File file = new File(path, fname);
                                Uri uri = FileProvider.getUriForFile(AnswerReg.this, getString(R.string.authority), file);

                                // Intentを作成、第一引数でアクションを指定。ここでは画面を表示するというだけ
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // 第一引数でUri型オブジェクト、第二引数でgetTypeにより取得したMIME type
                                intent.setDataAndType(uri, getContentResolver().getType(uri));
                                // A content Uri cannot be opened by the receiving app without this
                                // read grant.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 読み取り許可与える

                                // アプリを選択するチューザーを開く
                                startActivity(Intent.createChooser(intent, null));
                            } catch (Exception ex) {
                                // Any exception while building the Uri or starting the chooser
                                // ends here instead of crashing the activity.
                                showErrDlg(getString(R.string.common_err_open));
                            }
                        }

                        @Override
                        public void fail(int resultCode) {
                            showErrDlg(getString(R.string.common_err_communicati) + "(" + resultCode + ")");
                        }
                    });
                }

                break;
            }
            case R.id.btnReg:
            case R.id.btnRegist:{
                // Both register buttons share this path. The radio state and comment are copied
                // into RegData just before sending, so earlier edits need no separate saving.
                RegData.SendPos = ((RadioButton)findViewById(R.id.radioSend)).isChecked();
                RegData.Coment = ((EditText)findViewById(R.id.editComment)).getText().toString();

                boolean chk = false;

                if (RegData.SendPos)
                {
                    // 位置情報権限
                    chk = !(Utils.checkPermissionIsAllow(Manifest.permission.ACCESS_FINE_LOCATION) && Common.shaerdInstance().GetSendLoc());

                    // chk is true when the user wants to send their position but fine location is
                    // not granted or the app-wide send-location setting is off. The dialog offers
                    // to send without a position: the positive button clears SendPos and sends,
                    // and any other button cancels. The return stops the code below from sending
                    // anyway.
                    if (chk)
                    {
                        showConfirmDlg(getString(R.string.AnsRegstView_confirm_location_allow), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        RegData.SendPos = false;
                                        progressReg();

                                        break;
                                    }
                                }
                            }
                        });

                        return;
                    }
                }

                progressReg();
                break;
            }
            case R.id.btnCan: {
                finish();
                break;
            }
            case R.id.btnVoice: {
                // Without microphone permission only an error dialog is shown and nothing is
                // recorded.
                if (Utils.checkPermissionIsAllow(Manifest.permission.RECORD_AUDIO))
                {
                    showConfirmDlg(getString(R.string.AnsRegstView_voice_msg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // RegData keeps only the file name; the file itself is in
                                    // getFilesDir(), and each new recording overwrites the same
                                    // file.
                                    RegData.Voice = "voice.m4a";

                                    _recorder = new MediaRecorder();
                                    _recorder.setOutputFile(getFilesDir() + "/voice.m4a");

                                    _recorder.setAudioSamplingRate(22050);
                                    _recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                                    // The recording goes into a 3GPP container with AAC audio at
                                    // 22050 Hz.
                                    _recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                                    _recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                                    try {
                                        _recorder.prepare();
                                        _recorder.start();

                                        // 60000 ms limit with a tick every 1000 ms, which feeds
                                        // the seconds label.
                                        _CDown = new CDownTimer(1000 * 60, 1000);
                                        _CDown.start();

                                        findViewById(R.id.VoiceLayout).setVisibility(View.VISIBLE);
                                    } catch (IOException ex) {
                                        ex.printStackTrace();
                                        _recorder.release();
                                    }

                                    break;
                                }
                            }
                        }
                    });
                }
                else
                {
                    showErrDlg(getString(R.string.AnsRegstView_confirm_microphone_allow));
                }

                break;
            }
            case R.id.btnVoiceEnd: {
                // The timer is cancelled first so onFinish cannot stop and release the recorder a
                // second time.
                this._CDown.cancel();
                _recorder.stop();
                _recorder.release();

                VoiceLayout.setVisibility(View.INVISIBLE);
                txtVoice.setVisibility(View.VISIBLE);
                btnDelVoice.setVisibility(View.VISIBLE);

                break;
            }
            case R.id.btnDelVoice: {
                txtVoice.setVisibility(View.INVISIBLE);
                btnDelVoice.setVisibility(View.INVISIBLE);

                // Only the name is cleared, which drops the voice from the submission; the file
                // stays on disk until the next recording overwrites it.
                RegData.Voice = "";
                break;
            }
            case R.id.btnDelPhoto: {
                imgPhoto.setVisibility(View.INVISIBLE);
                btnDelPhoto.setVisibility(View.INVISIBLE);

                // Only the name is cleared, which drops the photo from the submission; temp.jpg
                // stays until the next photo replaces it.
                RegData.Photo = "";
                break;
            }
            case R.id.btnPhoto: {
                showConfirmDlg(getString(R.string.AnsRegstView_photo_msg), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Index 0 is the camera and 1 is the album, matching the case
                                // labels below. The dialog starts with the camera selected.
                                String[] choices = {getString(R.string.AnsRegstView_camera), getString(R.string.AnsRegstView_album)};
                                showSingleChoiceDlg("", choices, 0, new CallBackConfirm() {
                                    @Override
                                    public void onClick(int which, Dialog dialog) {
                                        switch(which) {
                                            case 0:{
                                                // Camera
                                                if (Utils.checkPermissionIsAllow(Manifest.permission.CAMERA))
                                                {
                                                    try{
                                                        Uri tempUri;

                                                        // From API 23 the camera receives a FileProvider
                                                        // content Uri; below that it gets a plain file Uri.
                                                        // Either way, openFileOutput creates or empties
                                                        // temp.bmp before the camera writes to it.
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                                            String cameraPath = getFilesDir() + "/temp.bmp";
                                                            final File cameraOutputFile = new File(cameraPath);
                                                            tempUri = FileProvider.getUriForFile(getApplicationContext(),
                                                                    "jp.co.velbevan.safetylink.fileprovider",
                                                                    cameraOutputFile);

                                                            openFileOutput("temp.bmp", MODE_PRIVATE).close();
                                                        }else {
                                                            tempUri = Uri.fromFile(new File(getFilesDir(), "temp.bmp"));

                                                            openFileOutput("temp.bmp", MODE_WORLD_READABLE | MODE_WORLD_WRITEABLE).close();
                                                        }

                                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                                                        // The camera writes the full image to tempUri, and
                                                        // onActivityResult passes REQ_CAMERA results
                                                        // straight to setImage.
                                                        startActivityForResult(intent, REQ_CAMERA);
                                                    }catch(Exception ex){
                                                        showErrDlg(getString(R.string.AnsRegstView_err_camera));
                                                    }
                                                }
                                                else
                                                {
                                                    showErrDlg(getString(R.string.AnsRegstView_confirm_camera_allow));
                                                }

                                                break;
                                            }
                                            case 1:{
                                                // Album
                                                Intent intent = new Intent();
                                                intent.setType("image/*");
                                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                                startActivityForResult(intent, REQ_ALBUM);
                                                break;
                                            }
                                        }
                                        // The choice dialog closes after either option, including
                                        // after an error dialog has been shown.
                                        dialog.dismiss();
                                    }
                                });
                                break;
                            }
                            default:{
                                break;
                            }
                        }
                    }
                });

                break;
            }
        }
    }

    /**
     * Binds the view fields, hides the voice and photo indicators until there is something to
     * show, and sends all button clicks to onClick. onCreate calls it before it sets any text on
     * these fields.
     */
    private void initView() {
        btnReg = (Button)findViewById(R.id.btnReg);
        btnRegist = (Button)findViewById(R.id.btnRegist);
        btnCan = (Button)findViewById(R.id.btnCan);
        btnVoice = (ImageButton)findViewById(R.id.btnVoice);
        grpLoc = (RadioGroup)findViewById(R.id.grpLoc);
        radioNotSend = (RadioButton)findViewById(R.id.radioNotSend);
        radioSend = (RadioButton)findViewById(R.id.radioSend);
        txtVoice = (TextView)findViewById(R.id.txtVoice);
        btnDelVoice = (ImageButton)findViewById(R.id.btnDelVoice);
        VoiceLayout = findViewById(R.id.VoiceLayout);
        btnVoiceEnd = (Button)findViewById(R.id.btnVoiceEnd);
        imgPhoto = (ImageView)findViewById(R.id.imgPhoto);
        btnDelPhoto = (ImageButton)findViewById(R.id.btnDelPhoto);
        btnPhoto = (ImageButton)findViewById(R.id.btnPhoto);
        txtSec = (TextView)findViewById(R.id.txtSec);

        txtTitle = (TextView)findViewById(R.id.txtTitle);
        txtDate = (TextView)findViewById(R.id.txtDate);
        btnAttache = (Button)findViewById(R.id.btnAttache);
        txtAttache = (TextView)findViewById(R.id.txtAttache);

        txtcontent = (TextView)findViewById(R.id.txtcontent);


        txtVoice.setVisibility(View.INVISIBLE);
        btnDelVoice.setVisibility(View.INVISIBLE);
        btnDelPhoto.setVisibility(View.INVISIBLE);
        imgPhoto.setVisibility(View.INVISIBLE);
        VoiceLayout.setVisibility(View.INVISIBLE);

        btnReg.setOnClickListener(this);
        btnRegist.setOnClickListener(this);
        btnCan.setOnClickListener(this);
        btnDelVoice.setOnClickListener(this);
        btnVoice.setOnClickListener(this);
        btnVoiceEnd.setOnClickListener(this);
        btnDelPhoto.setOnClickListener(this);
        btnPhoto.setOnClickListener(this);
        btnAttache.setOnClickListener(this);
    }

    // -----------------------------------
    @Override
    public void onResume() {
        super.onResume();

        // The location radio is reset from the app-wide setting on every resume, so a choice made
        // before leaving the screen does not survive returning to it.
        if (Common.shaerdInstance().GetSendLoc()){
            grpLoc.check(R.id.radioSend);
        }else{
            grpLoc.check(R.id.radioNotSend);
        }

        // AnsResume does nothing if updates are already registered, so repeated resumes do not
        // register twice.
        if (ansLocation != null){
            ansLocation.AnsResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops location updates while the screen is not in the foreground.
        if (ansLocation != null){
            ansLocation.AnsPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        // Any permission result, whatever its request code or outcome, creates AnsLocation if it
        // is still missing, and its constructor starts location updates at once.
        if(ansLocation == null)
            ansLocation = new AnsLocation(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CAMERA) {
            if (resultCode == RESULT_OK) {
                setImage();
            }
        }

        if (requestCode == REQ_ALBUM) {
            if (resultCode == RESULT_OK) {
                // The picker returns a content Uri. DLContentTask copies it into temp.bmp and then
                // calls setImage.
                Uri photoUri = data.getData();
                Uri tempUri = Uri.fromFile(new File(getFilesDir(), "temp.bmp"));

                DLContentTask task = new DLContentTask(this);
                task.execute(photoUri, tempUri);
            }
        }

        if (requestCode == REQ_JANPI) {
            if (resultCode == RESULT_OK) {
                // JanpiReg returning RESULT_OK closes this screen with RESULT_OK as well. Any other
                // result leaves the user here.
                setResult(RESULT_OK, null);
                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads temp.bmp, caps its dimensions, optionally optimizes it, writes a quality-80 JPEG to
     * temp.jpg, shows it as the preview, and records the name in RegData.Photo for sending.
     */
    protected void setImage() {
        Uri tempUri = Uri.fromFile(new File(getFilesDir(), "temp.bmp"));

        // 圧縮前のサイズチェック
        int[] size = BitmapUtil.getSize(getFilesDir() + "/temp.bmp");

        // The code takes size[1] as the width and size[0] as the height.
        int w = size[1];
        int h = size[0];
        // MAX_PHOTO_WIDTH caps the width and MAX_PHOTO_HEIGHT caps the height, and each cap keeps
        // the aspect ratio with integer division. For w=4000, h=3000: w=2448 and
        // h=3000*2448/4000=1836.
        if (w > MAX_PHOTO_WIDTH) {
            h = h * MAX_PHOTO_WIDTH / w;
            w = MAX_PHOTO_WIDTH;
        }
        // This runs on the already reduced height. For w=2000, h=5000 the width is under its cap,
        // so h=3624 and w=2000*3624/5000=1449, because the .6 is dropped.
        if (h > MAX_PHOTO_HEIGHT) {
            w = w * MAX_PHOTO_HEIGHT / h;
            h = MAX_PHOTO_HEIGHT;
        }

        // ファイル圧縮（サイズ比較）
        if (size[1] != w || size[0] != h) {

            // Called with the same path as both source and target, and with the capped width.
            FileUtil.getOptimizedImageFile(tempUri, tempUri.getPath(), w);
        }

        try {
            FileOutputStream fileOutputStream = openFileOutput("temp.jpg", Context.MODE_PRIVATE);
            // The bitmap is scaled to the capped w and h and saved as JPEG at quality 80,
            // overwriting any earlier temp.jpg.
            Bitmap bitmap = BitmapUtil.getScaleBmp(tempUri.getPath(), w,h);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The drawable is reset first so that setImageURI loads temp.jpg again even though its Uri
        // is the same as last time.
        imgPhoto.setImageDrawable(null);
        imgPhoto.setImageURI(Uri.fromFile(new File(getFilesDir(), "temp.jpg")));
        imgPhoto.setVisibility(View.VISIBLE);
        btnDelPhoto.setVisibility(View.VISIBLE);

        // The submission refers to the photo by this file name only.
        RegData.Photo = "temp.jpg";
    }

    // -----------------------------------
    public void check_M_Permission()
    {
        // Logs the state of four permissions next to the numeric values for granted and denied, at
        // verbose level.
        String strMLog = "\n\n-----------------------------------------------------------------------------------------------" +
                "\nPermission[granted]:" + PackageManager.PERMISSION_GRANTED + " [denied]:" + PackageManager.PERMISSION_DENIED +
                "\nFINE_LOCATION:" + ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) +
                "\nNETWORK_STATE:" + ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) +
                "\nRECORD_AUDIO:"  + ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) +
                "\nCAMERA:"        + ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) +
                "\n-----------------------------------------------------------------------------------------------\n\n";

        Log.v("check_M_Permission", strMLog);

        //*************************************
        // 位置情報
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // 権限が許可されているときの処理
            try {
                // Exceptions from the constructor are ignored, leaving ansLocation null so that
                // onRequestPermissionsResult can create it later.
                ansLocation = new AnsLocation(this);
            }catch(Exception e){
            }
        }
        //*******************************************
        List<String> request = new ArrayList<>();

        // Only denied permissions go into the single request made below.
        if( ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            // Each permission that is still denied is added to one shared list, so the user gets a
            // single combined request.
            request.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if(ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA                 ) == PackageManager.PERMISSION_DENIED )  request.add(Manifest.permission.CAMERA                 );
        if(ContextCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO           ) == PackageManager.PERMISSION_DENIED )  request.add(Manifest.permission.RECORD_AUDIO           );

        // When nothing is denied, no request is made and no permission callback follows.
        if (request.size() > 0) {
            String permissions[] = request.toArray(new String[0]);

            ActivityCompat.requestPermissions(
                    this, permissions, 2500
            );
        }
    }


    // 現在地の取得
    public class AnsLocation{

        private Context context = null;
        private FusedLocationProviderClient flc = null;
        private LocationCallback locationCallback = null;
        /**
         * True while location updates are registered, so AnsResume and AnsPause each act only once
         * per state change.
         */
        private boolean setLocFlg = false;

        // コンストラクタ
        public AnsLocation(Context context){

            this.context = context;
            // The client and callback are created once and reused on every resume and pause.
            flc = LocationServices.getFusedLocationProviderClient(context);

            // 位置情報の取得
            locationCallback = new LocationCallback(){
                @Override
                public void onLocationResult(LocationResult locationResult) {

                    // Results without a usable location are ignored, and the previously stored
                    // coordinates stay in Common.
                    if (locationResult == null) {
                        return;
                    }

                    Location location = locationResult.getLastLocation();
                    if (location == null){
                        return;
                    }

                    // 緯度経度の取得
                    Common.shaerdInstance().set_Latitude(location.getLatitude());
                    Common.shaerdInstance().set_Logitude(location.getLongitude());

                    //---------------------------------------------------------
                    // ジオコーダーがあるかどうか
                    if( Geocoder.isPresent() ) {
                        try {
                            String strTextAdder = "";

                            // The geocoder uses a Japan locale and asks for at most one address
                            // for the stored coordinates.
                            Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.JAPAN);

                            // ジオコーダーで住所取得
                            List<Address> list_address = geocoder.getFromLocation(Common.shaerdInstance().get_Latitude(), Common.shaerdInstance().get_Longitude(), 1);
                            // If the result is empty, the stored address text keeps its previous
                            // value.
                            if (!list_address.isEmpty()) {
                                Address address = list_address.get(0);

                                // Each non-empty part is appended followed by a space, except the
                                // last one. With only an admin area A and a locality B, the result
                                // is "A B " with a trailing space.
                                if (!TextUtils.isEmpty(address.getAdminArea()))         {strTextAdder += address.getAdminArea()         + " ";}
                                if (!TextUtils.isEmpty(address.getLocality()))          {strTextAdder += address.getLocality()          + " ";}
                                if (!TextUtils.isEmpty(address.getSubLocality()))       {strTextAdder += address.getSubLocality()       + " ";}
                                if (!TextUtils.isEmpty(address.getThoroughfare()))      {strTextAdder += address.getThoroughfare()      + " ";}
                                if (!TextUtils.isEmpty(address.getSubThoroughfare()))   {strTextAdder += address.getSubThoroughfare(); }


                                Common.shaerdInstance().set_TextAdder(strTextAdder);
                            }
                        } catch(Exception e) {
                            // A geocoding failure is only printed; the coordinates stored above
                            // remain valid.
                            e.printStackTrace();
                        }
                    }
                    //-------------------------------------------------------------
                    else{
                        // Without a geocoder, the stored address text is cleared.
                        Common.shaerdInstance().set_TextAdder ("");
                    }
                }
            };

            // Updates start as soon as the object exists, without waiting for the next onResume.
            this.AnsResume();

        }

        // onResume 処理
        public void AnsResume(){

            if(setLocFlg == false) {
                // The recurring request asks for high accuracy and is passed to
                // requestLocationUpdates below.
                LocationRequest mLocRequest = LocationRequest.create();
                mLocRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                // The Task returned by this one-shot request is not observed; location data
                // arrives only through the callback registered on the next line.
                flc.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null);
                flc.requestLocationUpdates(mLocRequest, this.locationCallback, null);
                setLocFlg = true;
            }
        }

        // onPause 処理
        public void AnsPause(){
            if( setLocFlg == true ){
                // Removes the same callback object that AnsResume registered.
                flc.removeLocationUpdates(locationCallback);
                setLocFlg = false;
            }
        }

    }




}
