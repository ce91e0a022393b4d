/*
 * Edits one family member, chosen by `Number`, from `change.FamilyInfo`. It builds a name field, a
 * picker row whose value is an index into `PREF_LIST`, and one mail field per entry of
 * `info.ContactAdress`. Each mail row has a button that confirms and then sends a test mail
 * through `TestMailAPI` to the address currently typed there. A row is highlighted when the error
 * JSON holds a key built from `Number + 1`. `changeContactData` reads the widgets created by
 * `setContactData` back into the same `FamilyInfo` entry, so it must follow that call.
 */
package jp.co.velbevan.safetylink.parts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.co.velbevan.safetylink.Contact;
import jp.co.velbevan.safetylink.R;
import jp.co.velbevan.safetylink.WebAPI.TestMailAPI;
import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.model.ContactData;

import org.json.JSONObject;

public class ContactFamily extends Fragment implements Contact.ContactDataUpdateInterface
{
    private LinearLayout _contlayout = null;
    private LayoutInflater _inflater = null;

    /**
     * Zero-based index into `FamilyInfo`, set by the creator before the view is built.
     * `ContactFamilyTop` sets it to the tapped list position.
     */
    public int  Number = 0;

    /**
     * The picked `PREF_LIST` index, kept apart from the data until `changeContactData` runs.
     */
    private int  _newAdress = 0;
    private EditText _newName = null;
    /**
     * One edit field per mail slot, in the same order as `info.ContactAdress`.
     */
    private EditText[] _newMail = null;
    /**
     * The address captured when a send button is tapped. The nested confirm and completion
     * callbacks read it from this field, and a later tap overwrites it.
     */
    private String  _sendAdress = "";
    private View _selectView = null;

    //================================================================================
    // Common Function
    //================================================================================
    //--------------------------------------------------------------------------------
    // 画面生成
    //--------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_contact_normal, null);

        _inflater = inflater;
        _contlayout = (LinearLayout)view.findViewById(R.id.container);

        //各種情報
        TextView txttitle = (TextView) getActivity().findViewById(R.id.txtTitle);
        // The member number is shown from 1, so `Number` 0 is labelled "...1".
        txttitle.setText(getString(R.string.ChangeContactView_family_info) + String.valueOf(Number + 1).toUpperCase());

        Contact act = (Contact)getActivity();
        act.updateFragment = this;
        setContactData(act.Data, act.Error);

        return view;
    }

    //--------------------------------------------------------------------------------
    // 入力情報の読み込み
    //--------------------------------------------------------------------------------
    @Override
    public void changeContactData(ContactData change)
    {
        // Writes go into the same `FamilyInfo` object that was displayed.
        ContactData.Family info = change.FamilyInfo[Number];
        //名前
        info.Name = _newName.getText().toString();

        //連絡先
        info.Adress = _newAdress;

        //メールアドレス
        for(int i=0;i<info.ContactAdress.length;i++) {
            // Assumes `_newMail` has at least `info.ContactAdress.length` entries, which holds
            // when the same data was passed to `setContactData`.
            info.ContactAdress[i] = _newMail[i].getText().toString();
        }
    }

    //--------------------------------------------------------------------------------
    // データの設定
    //--------------------------------------------------------------------------------
    @Override
    public void setContactData(ContactData change, JSONObject err)
    {
        // Clearing lets a repeated call rebuild the page without duplicate rows.
        _contlayout.removeAllViews();

        ContactData.Family info = change.FamilyInfo[Number];
        {
            //名前
            View v = _inflater.inflate(R.layout.parts_contact_normal_edit, null);
            {
                TextView txttitle = (TextView) v.findViewById(R.id.txtTitle);
                txttitle.setText(getString(R.string.CntctFamily_name));

                //名前
                _newName = (EditText)v.findViewById(R.id.editText);
                _newName.setText(info.Name);
                _newName.setHint(getString(R.string.CntctFamily_name_plch));
                // Error keys count members from 1, so `Number` 0 checks `"f1name"`.
                if ( (err!=null) && (err.has("f"+(Number+1)+"name")) ) {
                    // Colours the whole row to mark a field the server rejected.
                    v.setBackgroundColor(Color.parseColor("#FF8CE6"));
                }
            }
            _contlayout.addView(v);
        }
        {
            //連絡先
            _newAdress = info.Adress;

            View v = _inflater.inflate(R.layout.parts_contact_adress, null);
            {
                TextView txttitle = (TextView) v.findViewById(R.id.txtTitle);
                txttitle.setText(getString(R.string.CntctFamily_address));

                TextView txtValue = (TextView) v.findViewById(R.id.txtValue);
                // The stored value indexes `PREF_LIST` and must be within its range.
                txtValue.setText(Common.shaerdInstance().PREF_LIST[info.Adress]);

                //Button
                Button btnAddress = (Button)v.findViewById(R.id.btnAddress);
                btnAddress.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        // There is only one picker row, so its parent row alone identifies where
                        // to show the pick and no tag is needed.
                        _selectView = (View)v.getParent();

                        AlertDialog.Builder dlg = new AlertDialog.Builder(v.getContext());
                        dlg.setTitle(getString(R.string.CntctFamily_address));
                        dlg.setItems(Common.shaerdInstance().PREF_LIST, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int select) {
                                _newAdress = select;

                                TextView txtValue = (TextView) _selectView.findViewById(R.id.txtValue);
                                txtValue.setText(Common.shaerdInstance().PREF_LIST[select]);
                            }
                        });
                        dlg.show();
                    }
                });
                // For `Number` 1 the key checked is `"f2paddr"`.
                if ( (err!=null) && (err.has("f"+(Number+1)+"paddr")) ) {
                    v.setBackgroundColor(Color.parseColor("#FF8CE6"));
                }
            }
            _contlayout.addView(v);
        }
        {
            //メールアドレス
            _newMail = new EditText[info.ContactAdress.length];
            for(int i=0;i<info.ContactAdress.length;i++)
            {
                View v = _inflater.inflate(R.layout.parts_contact_mail_edit, null);
                {
                    TextView txttitle = (TextView) v.findViewById(R.id.txtTitle);
                    // Mail slots are labelled from 1.
                    txttitle.setText(getString(R.string.CntctFamily_contact) + String.valueOf(i+1).toUpperCase());

                    //アドレス
                    _newMail[i] = (EditText)v.findViewById(R.id.editText);
                    _newMail[i].setText(info.ContactAdress[i]);
                    _newMail[i].setHint(getString(R.string.CntctFamily_contact_plch));

                    // ボタンを配置
                    Button sendBtn=(Button)v.findViewById(R.id.btnSendMail);
                    sendBtn.setOnClickListener(new View.OnClickListener(){
                        public void onClick(View v){
                            // アドレス設定
                            View v2 = (View)v.getParent().getParent();
                            _sendAdress = ((TextView)v2.findViewById(R.id.editText)).getText().toString();

                            // 確認
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                            // An empty address shows only an error dialog. A non-empty one shows a
                            // confirmation whose OK button starts the send.
                            if (_sendAdress.length() > 0) {
                                alert.setTitle(getString(R.string.common_conf_title));
                                alert.setMessage(_sendAdress + getString(R.string.CntctContactAdress_msg_confirm));
                                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dlg, int sumthin) {
                                        //送信
                                        new TestMailAPI(getActivity()).sendTestMail(_sendAdress, new TestMailAPI.TestMailAPIListener(){
                                            public void complete()
                                            {
                                                //完了メッセージ
                                                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                                alert.setTitle(getString(R.string.common_conf_title));
                                                // Uses `_sendAdress` as it stands when the callback
                                                // runs.
                                                alert.setMessage(_sendAdress + getString(R.string.CntctContactAdress_msg_comp));
                                                alert.setPositiveButton("OK", null);
                                                alert.show();
                                            }

                                            public void fail(int errCode)
                                            {
                                                //エラーメッセージ
                                                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                                alert.setTitle(getString(R.string.common_err_title));
                                                alert.setMessage(getString(R.string.CntctContactAdress_msg_fail));
                                                alert.setPositiveButton("OK", null);
                                                alert.show();
                                            }
                                        });
                                    }
                                });
                                alert.setNegativeButton(getString(R.string.common_cancel), null);
                            } else {
                                alert.setTitle(getString(R.string.common_err_title));
                                alert.setMessage(getString(R.string.CntctContactAdress_msg_error));
                                alert.setPositiveButton("OK", null);
                            }
                            // Shows whichever of the two dialogs the branch above configured.
                            alert.create().show();
                        }
                    });
                }
                // For `Number` 0 and slot `i` 1, the key checked is `"f1caddr2"`.
                if ( (err!=null) && (err.has("f"+(Number+1)+"caddr"+(i+1))) ) {
                    v.setBackgroundColor(Color.parseColor("#FF8CE6"));
                }
                _contlayout.addView(v);
            }
        }
    }


}
