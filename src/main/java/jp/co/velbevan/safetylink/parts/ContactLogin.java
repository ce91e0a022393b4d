/*
 * Shows the login details. User ID, name and kana are always shown, read-only. When
 * `Common.shaerdInstance().GetFamilyNo()` returns 0, it also shows password and confirmation edit
 * fields and read-only section and post rows. The fragment registers as the `Contact` activity's
 * `updateFragment` and builds the rows from the activity's data. `changeContactData` writes back
 * only the two passwords, and only when the password fields were created.
 */
package jp.co.velbevan.safetylink.parts;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.co.velbevan.safetylink.Contact;
import jp.co.velbevan.safetylink.R;
import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.model.ContactData;

import org.json.JSONObject;

public class ContactLogin extends Fragment implements Contact.ContactDataUpdateInterface
{
    /**
     * Assigned only in the GetFamilyNo() == 0 branch; changeContactData reads them only then.
     */
    private EditText _pass = null;
    /**
     * Assigned in the same branch as `_pass`, right after it.
     */
    private EditText _confpass = null;
    private LinearLayout _contlayout = null;
    private LayoutInflater _inflater = null;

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
        txttitle.setText(getString(R.string.ChangeContactView_login_info));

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
        // ログイン情報
        if (_pass != null) {
            // The single check on `_pass` guards both reads, because `_confpass` is assigned in
            // the same branch.
            change.Password = _pass.getText().toString();
            change.ConfPassword = _confpass.getText().toString();
        }
    }

    //--------------------------------------------------------------------------------
    // データの設定
    //--------------------------------------------------------------------------------
    @Override
    public void setContactData(ContactData change, JSONObject err)
    {
        // Clearing lets a repeated call rebuild the rows without duplicates.
        _contlayout.removeAllViews();

        {
            //ユーザID
            View v = _inflater.inflate(R.layout.parts_contact_normal, null);
            {
                TextView txttitle = (TextView) v.findViewById(R.id.txtTitle);
                txttitle.setText(getString(R.string.CntctLoginInfo_userid));

                TextView txtValue = (TextView) v.findViewById(R.id.txtValue);
                // The identity rows are plain text views, so `changeContactData` never writes them
                // back.
                txtValue.setText(change.UserID);
            }
            _contlayout.addView(v);
        }
        {
            //氏名
            View v = _inflater.inflate(R.layout.parts_contact_normal, null);
            {
                TextView txttitle = (TextView) v.findViewById(R.id.txtTitle);
                txttitle.setText(getString(R.string.CntctLoginInfo_name));

                TextView txtValue = (TextView) v.findViewById(R.id.txtValue);
                txtValue.setText(change.Name);
            }
            _contlayout.addView(v);
        }
        {
            //カナ
            View v = _inflater.inflate(R.layout.parts_contact_normal, null);
            {
                TextView txttitle = (TextView) v.findViewById(R.id.txtTitle);
                txttitle.setText(getString(R.string.CntctLoginInfo_name_kana));

                TextView txtValue = (TextView) v.findViewById(R.id.txtValue);
                txtValue.setText(change.NameKana);
            }
            _contlayout.addView(v);
        }
        // With any other family number, only the three rows above are built and the password
        // fields are not created.
        if ( Common.shaerdInstance().GetFamilyNo() == 0 )
        {
            {
                //パスワード
                View v = _inflater.inflate(R.layout.parts_contact_normal_edit, null);
                {
                    TextView txttitle = (TextView) v.findViewById(R.id.txtTitle);
                    txttitle.setText(getString(R.string.CntctLoginInfo_password));

                    _pass = (EditText)v.findViewById(R.id.editText);
                    // The password variation masks the typed characters.
                    _pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    _pass.setHint(R.string.CntctLoginInfo_password_plch);
                    // Prefilled from the data, so a repeated `setContactData` shows the values
                    // last copied into it.
                    _pass.setText(change.Password);
                }
                _contlayout.addView(v);
                // The highlight is set on the same view object after it has been added, which
                // works just as well as setting it before, as the confirmation row does.
                if ( (err!=null) && (err.has("chgpass")) ) {
                    v.setBackgroundColor(Color.parseColor("#FF8CE6"));
                }
            }
            {
                //パスワード 確認
                View v = _inflater.inflate(R.layout.parts_contact_normal_edit, null);
                {
                    TextView txttitle = (TextView) v.findViewById(R.id.txtTitle);
                    txttitle.setText(getString(R.string.CntctLoginInfo_password_re));

                    _confpass = (EditText)v.findViewById(R.id.editText);
                    _confpass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    _confpass.setHint(R.string.CntctLoginInfo_password_re_plch);
                    _confpass.setText(change.ConfPassword);
                }
                // The confirmation field uses its own error key, `"chgpasscnf"`.
                if ( (err!=null) && (err.has("chgpasscnf")) ) {
                    v.setBackgroundColor(Color.parseColor("#FF8CE6"));
                }
                _contlayout.addView(v);
            }
            {
                //所属
                View v = _inflater.inflate(R.layout.parts_contact_normal, null);
                {
                    TextView txttitle = (TextView) v.findViewById(R.id.txtTitle);
                    txttitle.setText(getString(R.string.CntctLoginInfo_affiliation));

                    TextView txtValue = (TextView) v.findViewById(R.id.txtValue);
                    // Section and post are read-only here and are not returned by
                    // `changeContactData`.
                    txtValue.setText(change.Section);
                }
                _contlayout.addView(v);
            }
            {
                //役職
                View v = _inflater.inflate(R.layout.parts_contact_normal, null);
                {
                    TextView txttitle = (TextView) v.findViewById(R.id.txtTitle);
                    txttitle.setText(getString(R.string.CntctLoginInfo_position));

                    TextView txtValue = (TextView) v.findViewById(R.id.txtValue);
                    txtValue.setText(change.Post);
                }
                _contlayout.addView(v);
            }
        }
    }
}
