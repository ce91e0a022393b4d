/*
 * Loads the user's safety profile and answer history from JanpiInfoAPI, builds an editable form
 * and a history list from them, and sends edits back through JanpiInfoRegAPI. onCreate starts the
 * fetch. On success, setData inflates ten field rows into JanpiLayout and then calls
 * setHistoryData, which rebuilds the list in JanpiHistoryLayout. The lists _edit and _row share
 * one index per field, and updateData and setError depend on that fixed order. onRestart fetches
 * again but refreshes only the history, so unsaved form edits stay in place.
 */
package jp.co.velbevan.safetylink;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velbevan.safetylink.WebAPI.JanpiInfoAPI;
import jp.co.velbevan.safetylink.WebAPI.JanpiInfoRegAPI;
import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.model.JanpiData;
import jp.co.velbevan.safetylink.model.JanpiInfoData;

public class JanpiInfo extends BaseActivity {
    /**
     * Row views per field, with the same indices as _edit: 0 surname, 1 given name, 2 and 3 their
     * kana, 4 phone, 5 prefecture, 6 city, 7 sex, 8 age, 9 email. setError colours these rows by
     * index.
     */
    private ArrayList<View> _row = new ArrayList<View>();
    /**
     * Holds EditText at most indices but a TextView at 5 and 7, so it is typed Object and every
     * use casts to the expected widget.
     */
    private ArrayList<Object> _edit = new ArrayList<Object>();
    /**
     * Profile from the server; it is null until the first fetch completes, and updateData returns
     * at once while it is null.
     */
    private JanpiInfoData _Data = null;
    /**
     * History entries; replaced on every fetch and read by position from the row click listeners.
     */
    private ArrayList<JanpiData> _History = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_janpiinfo);
        JanpiInfoAPI jp = new JanpiInfoAPI(this);
        // The form is built only inside this callback, so after a failed fetch the screen shows
        // its buttons but no fields.
        jp.GetJanpiInfo(new JanpiInfoAPI.JanpiInfoListener() {
            @Override
            public void complete(JanpiInfoData data, ArrayList<JanpiData> history) {
                _Data = data;
                _History = history;

                setData();
            }

            @Override
            public void fail(int statuCode) {
                showErrDlg(getString(R.string.common_err_communicati) + "(" + statuCode + ")");
            }
        });
        // The update and register buttons both run the same save.
        findViewById(R.id.btnUpdate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateData();
            }
        });
        findViewById(R.id.btnReg).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateData();
            }
        });
        findViewById(R.id.btnCan).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onRestart() {
        super.onRestart();
        JanpiInfoAPI jp = new JanpiInfoAPI(this);
        jp.GetJanpiInfo(new JanpiInfoAPI.JanpiInfoListener() {
            @Override
            public void complete(JanpiInfoData data, ArrayList<JanpiData> history) {
                _History = history;
                setHistoryData();
            }

            @Override
            public void fail(int statuCode) {
                showErrDlg(getString(R.string.common_err_communicati) + "(" + statuCode + ")");
            }
        });
    }

    /**
     * Must run once, after _Data is set. Every call appends rows to JanpiLayout and grows _edit
     * and _row. The dialogs, updateData and setError assume the first ten entries in the order
     * built here.
     */
    private void setData(){
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout layout = (LinearLayout) findViewById(R.id.JanpiLayout);
        View _tmpView;
        // セクションヘッダー
        _tmpView = inflater.inflate(R.layout.cell_d_title, null);
        ((TextView) _tmpView.findViewById(R.id.menuTitle)).setText(getString(R.string.JanpiInfoView_info));
        layout.addView(_tmpView);
        // 姓
        _tmpView = inflater.inflate(R.layout.cell_j_normal_edit, null);
        ((TextView) _tmpView.findViewById(R.id.txtTitle)).setText(getString(R.string.JanpiInfoView_sei));
        ((TextView) _tmpView.findViewById(R.id.txtSubTitle)).setText(getString(R.string.JanpiInfoView_sei_kanji));
        EditText edit = (EditText) _tmpView.findViewById(R.id.editText);
        edit.setHint(R.string.JanpiInfoView_sei_plch);
        edit.setText(_Data.Sei);
        _edit.add(edit);
        _row.add(_tmpView);
        layout.addView(_tmpView);
        // 名
        _tmpView = inflater.inflate(R.layout.cell_j_normal_edit, null);
        ((TextView) _tmpView.findViewById(R.id.txtTitle)).setText(getString(R.string.JanpiInfoView_mei));
        ((TextView) _tmpView.findViewById(R.id.txtSubTitle)).setText(getString(R.string.JanpiInfoView_mei_kanji));
        // The required mark is hidden on this row. The surname and city rows leave it as inflated,
        // and the prefecture row forces it visible.
        _tmpView.findViewById(R.id.txtMark).setVisibility(View.INVISIBLE);
        edit = (EditText) _tmpView.findViewById(R.id.editText);
        edit.setHint(R.string.JanpiInfoView_mei_plch);
        edit.setText(_Data.Mei);
        _edit.add(edit);
        _row.add(_tmpView);
        layout.addView(_tmpView);
        // 姓カナ
        _tmpView = inflater.inflate(R.layout.cell_j_normal_edit, null);
        ((TextView) _tmpView.findViewById(R.id.txtTitle)).setText(getString(R.string.JanpiInfoView_sei_h));
        ((TextView) _tmpView.findViewById(R.id.txtSubTitle)).setText(getString(R.string.JanpiInfoView_sei_hiragana));
        _tmpView.findViewById(R.id.txtMark).setVisibility(View.INVISIBLE);
        edit = (EditText) _tmpView.findViewById(R.id.editText);
        edit.setHint(R.string.JanpiInfoView_sei_h_plch);
        edit.setText(_Data.Sei_kana);
        _edit.add(edit);
        _row.add(_tmpView);
        layout.addView(_tmpView);
        // 名カナ
        _tmpView = inflater.inflate(R.layout.cell_j_normal_edit, null);
        ((TextView) _tmpView.findViewById(R.id.txtTitle)).setText(getString(R.string.JanpiInfoView_mei_h));
        ((TextView) _tmpView.findViewById(R.id.txtSubTitle)).setText(getString(R.string.JanpiInfoView_mei_hiragana));
        _tmpView.findViewById(R.id.txtMark).setVisibility(View.INVISIBLE);
        edit = (EditText) _tmpView.findViewById(R.id.editText);
        edit.setHint(R.string.JanpiInfoView_mei_h_plch);
        edit.setText(_Data.Mei_kana);
        _edit.add(edit);
        _row.add(_tmpView);
        layout.addView(_tmpView);
        // tel
        _tmpView = inflater.inflate(R.layout.cell_j_2line_edit, null);
        ((TextView) _tmpView.findViewById(R.id.txtTitle)).setText(getString(R.string.JanpiInfoView_tel));
        ((TextView) _tmpView.findViewById(R.id.txtSubTitle)).setText(getString(R.string.JanpiInfoView_tel_desc));
        _tmpView.findViewById(R.id.txtMark).setVisibility(View.INVISIBLE);
        edit = (EditText) _tmpView.findViewById(R.id.editText);
        edit.setHint(R.string.JanpiInfoView_tel_plch);
        edit.setText(_Data.Tel);
        _edit.add(edit);
        _row.add(_tmpView);
        // The phone row is hidden but still occupies index 4, and updateData still sends its
        // current text.
        _tmpView.setVisibility(View.GONE);
        layout.addView(_tmpView);
        // 都道府県
        _tmpView = inflater.inflate(R.layout.parts_contact_adress, null);
        ((TextView) _tmpView.findViewById(R.id.txtTitle)).setText(getString(R.string.JanpiInfoView_pref));
        _tmpView.findViewById(R.id.txtMark).setVisibility(View.VISIBLE);
        TextView pref = ((TextView) _tmpView.findViewById(R.id.txtValue));
        // _Data.Pref is used directly as an index into PREF_LIST, so the server value must fall
        // within the list's range.
        pref.setText(Common.shaerdInstance().PREF_LIST[_Data.Pref]);
        _edit.add(pref);
        _row.add(_tmpView);
        _tmpView.findViewById(R.id.btnAddress).setOnClickListener(new View.OnClickListener() {
                                                                                 public void onClick(View v) {
                                                                                     AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                                                                     builder.setTitle(getString(R.string.CntctAddress_address));
                                                                                     // リストをセット
                                                                                     builder.setItems(Common.shaerdInstance().PREF_LIST, new DialogInterface.OnClickListener() {
                                                                                         // リスナーをセット
                                                                                         public void onClick(DialogInterface dialog, int which) {
                                                                                             // which is the position of the tapped item. It is
                                                                                             // written straight into _Data, so updateData sends
                                                                                             // it without reading the label, which sits at _edit
                                                                                             // index 5.
                                                                                             _Data.Pref = which;
                                                                                             ((TextView) _edit.get(5)).setText(Common.shaerdInstance().PREF_LIST[_Data.Pref]);
                                                                                         }
                                                                                     });
                                                                                     builder.show();
                                                                                 }
                                                                             }
        );
        layout.addView(_tmpView);
        // 市区町村
        _tmpView = inflater.inflate(R.layout.cell_j_normal_edit, null);
        ((TextView) _tmpView.findViewById(R.id.txtTitle)).setText(getString(R.string.JanpiInfoView_city));
        ((TextView) _tmpView.findViewById(R.id.txtSubTitle)).setText(" ");
        edit = (EditText) _tmpView.findViewById(R.id.editText);
        edit.setHint(R.string.JanpiInfoView_city_plch);
        edit.setText(_Data.City);
        _edit.add(edit);
        _row.add(_tmpView);
        layout.addView(_tmpView);
        // 性別
        _tmpView = inflater.inflate(R.layout.parts_contact_adress, null);
        ((TextView) _tmpView.findViewById(R.id.txtTitle)).setText(getString(R.string.JanpiInfoView_sex));
        TextView sex = ((TextView) _tmpView.findViewById(R.id.txtValue));
        // Same indexing rule as the prefecture row, using SEX_LIST and _Data.Sex.
        sex.setText(Common.shaerdInstance().SEX_LIST[_Data.Sex]);
        _edit.add(sex);
        _row.add(_tmpView);
        _tmpView.findViewById(R.id.btnAddress).setOnClickListener(new View.OnClickListener() {
                                                                                 public void onClick(View v) {
                                                                                     AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                                                                     builder.setTitle(getString(R.string.JanpiInfoView_sex));
                                                                                     // リストをセット
                                                                                     builder.setItems(Common.shaerdInstance().SEX_LIST, new DialogInterface.OnClickListener() {
                                                                                         // リスナーをセット
                                                                                         public void onClick(DialogInterface dialog, int which) {
                                                                                             // Updates both the model and the label at _edit
                                                                                             // index 7; updateData does not read this label back.
                                                                                             _Data.Sex = which;
                                                                                             ((TextView) _edit.get(7)).setText(Common.shaerdInstance().SEX_LIST[_Data.Sex]);
                                                                                         }
                                                                                     });
                                                                                     builder.show();
                                                                                 }
                                                                             }
        );
        layout.addView(_tmpView);
        // 年代
        _tmpView = inflater.inflate(R.layout.cell_j_normal_edit, null);
        ((TextView) _tmpView.findViewById(R.id.txtTitle)).setText(getString(R.string.JanpiInfoView_age));
        ((TextView) _tmpView.findViewById(R.id.txtSubTitle)).setText(" ");
        _tmpView.findViewById(R.id.txtMark).setVisibility(View.INVISIBLE);
        edit = (EditText) _tmpView.findViewById(R.id.editText);
        edit.setHint(R.string.JanpiInfoView_age_plch);
        edit.setText(_Data.Age);
        _edit.add(edit);
        _row.add(_tmpView);
        layout.addView(_tmpView);
        // メール
        _tmpView = inflater.inflate(R.layout.cell_j_2line_edit, null);
        ((TextView) _tmpView.findViewById(R.id.txtTitle)).setText(getString(R.string.JanpiInfoView_mail));
        ((TextView) _tmpView.findViewById(R.id.txtSubTitle)).setText(" ");
        _tmpView.findViewById(R.id.txtMark).setVisibility(View.INVISIBLE);
        edit = (EditText) _tmpView.findViewById(R.id.editText);
        edit.setHint(R.string.JanpiInfoView_mail_plch);
        edit.setText(_Data.Email);
        _edit.add(edit);
        _row.add(_tmpView);
        // The email row is hidden like the phone row, but its text is still saved from index 9.
        _tmpView.setVisibility(View.GONE);
        layout.addView(_tmpView);

        // The history list is built last, after the form exists.
        setHistoryData();
    }

    /**
     * Can be called repeatedly: it clears JanpiHistoryLayout first, then adds a title and one row
     * per history entry showing its InsDate.
     */
    public void setHistoryData(){
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout layout = (LinearLayout) findViewById(R.id.JanpiHistoryLayout);
        View _tmpView;
        // 回答履歴
        layout.removeAllViews();
        _tmpView = inflater.inflate(R.layout.cell_d_title, null);
        ((TextView) _tmpView.findViewById(R.id.menuTitle)).setText(getString(R.string.JanpiInfoView_del_history));
        layout.addView(_tmpView);
        for(int i=0; i<_History.size(); i++) {
            _tmpView = inflater.inflate(R.layout.cell_contact_normal, null);
            JanpiData dt = _History.get(i);
            ((TextView) _tmpView.findViewById(R.id.txtTitle)).setText(dt.InsDate);
            // Each row stores its list position as a tag, so with three entries the rows carry 0,
            // 1 and 2. The click reads the tag back and picks the entry from _History at click
            // time.
            _tmpView.setTag(i);
            _tmpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(JanpiInfo.this, JanpiAns.class);
                    // Passes the record under "data", the key that JanpiAns reads.
                    intent.putExtra("data", _History.get((Integer) v.getTag()));
                    startActivity(intent);
                }
            });
            layout.addView(_tmpView);
        }
    }


    /**
     * Copies the text fields back into _Data by their fixed _edit indices. Indices 5 and 7 are
     * skipped because the prefecture and sex dialogs already wrote _Data.Pref and _Data.Sex.
     */
    private void updateData(){
        if (_Data == null) return;
        _Data.Sei = ((EditText)_edit.get(0)).getText().toString();
        _Data.Mei = ((EditText)_edit.get(1)).getText().toString();
        _Data.Sei_kana = ((EditText)_edit.get(2)).getText().toString();
        _Data.Mei_kana = ((EditText)_edit.get(3)).getText().toString();
        _Data.Tel = ((EditText)_edit.get(4)).getText().toString();
        _Data.City = ((EditText)_edit.get(6)).getText().toString();
        _Data.Age = ((EditText)_edit.get(8)).getText().toString();
        _Data.Email = ((EditText)_edit.get(9)).getText().toString();
        JanpiInfoRegAPI reg = new JanpiInfoRegAPI(this);
        reg.registJanpiInfo(_Data, new JanpiInfoRegAPI.JanpiInfoReListener() {
            @Override
            public void complete(int stus, String errField, String message) {
                // Status 0 is shown as a normal dialog and any other value as an error; in both
                // cases the server's message is displayed.
                if(stus == 0) {
                    showDlg(message,null);
                }else{
                    showErrDlg(message);
                }
                // Runs for every completed response, so a successful save also resets the row
                // highlights.
                setError(errField);
            }

            @Override
            public void fail(int statuCode) {
                // The status code is shown in parentheses after the generic registration error
                // text, and no highlight changes.
                showErrDlg(getString(R.string.common_err_regist) + "(" + statuCode + ")");
            }
        });
    }


    /**
     * Maps server field names to row indices. The row whose name equals errField turns pink and
     * every other row turns white, which also clears an earlier highlight. With errField "CITY",
     * only _row index 6 is highlighted.
     */
    private void setError(String errField){
        errorHelper(errField,"SEI",_row.get(0));
        errorHelper(errField,"MEI",_row.get(1));
        errorHelper(errField,"SEI_KANA",_row.get(2));
        errorHelper(errField,"MEI_KANA",_row.get(3));
        errorHelper(errField,"TEL",_row.get(4));
        errorHelper(errField,"PREFECTURE_ID",_row.get(5));
        errorHelper(errField,"CITY",_row.get(6));
        errorHelper(errField,"SEX",_row.get(7));
        errorHelper(errField,"AGE",_row.get(8));
        errorHelper(errField,"EMAIL",_row.get(9));

    }

    private void errorHelper(String field,String name,View control){
        // Exact, case-sensitive comparison; a field name outside these ten leaves every row white.
        if(field.equals(name)){
            control.setBackgroundColor(Color.parseColor("#FF8CE6"));
        }else{
            control.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
    }
}
