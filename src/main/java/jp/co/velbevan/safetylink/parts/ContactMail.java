/*
 * Shows one editable mail-address row for each entry in the host Contact activity's ContactData.
 * Each row can send a test mail to the address it holds, and edits can be copied back into the
 * data. On creation the fragment registers itself as the activity's updateFragment and builds the
 * rows from contact.Data and contact.Error. The activity can then call changeContactData to pull
 * the typed text back. setContactData must run before changeContactData, because it creates
 * _newMail. Rows whose 1-based index has a matching "ucaddr" key in the error JSON are tinted.
 */
package jp.co.velbevan.safetylink.parts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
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
import jp.co.velbevan.safetylink.model.ContactData;

import org.json.JSONObject;

public class ContactMail extends Fragment implements Contact.ContactDataUpdateInterface {

    // 連絡先が登録されているViewへのポインタ
    private LinearLayout _contlayout = null;

    /**
     * Kept from onCreateView so that later setContactData calls from the activity can still
     * inflate rows.
     */
    private LayoutInflater _inflater = null;

    /**
     * Holds one field per ContactAdress entry, at the same index; changeContactData reads the
     * fields back by that index.
     */
    private EditText[] _newMail;


    /**
     * Address from the most recent test-mail tap. It is read again inside the confirm and result
     * callbacks rather than being captured per row.
     */
    private String _sendAdress = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View ret = inflater.inflate(R.layout.fragment_contact_normal, null);
        _inflater = inflater;

        _contlayout = (LinearLayout)ret.findViewById(R.id.container);

        // The title view belongs to the host activity's layout, not to this fragment's view, so it
        // is looked up through getActivity().
        TextView txt = (TextView) this.getActivity().findViewById(R.id.txtTitle);
        txt.setText(getString(R.string.CntctContactAdress_address));

        Contact contact =
                (Contact) this.getActivity();

        // Registering lets the activity push new data or errors through setContactData and pull
        // edits through changeContactData.
        contact.updateFragment = this;

        // Builds the rows straight away from the activity's current data; _contlayout and
        // _inflater must already be set above.
        setContactData(contact.Data, contact.Error);

        return ret;
    }

    @Override
    public void changeContactData(ContactData data) {

        // The loop bound comes from data.ContactAdress, so _newMail must have been built from an
        // array at least this long. The array is overwritten in place.
        for(int i=0;i<data.ContactAdress.length;i++) {
            data.ContactAdress[i] = _newMail[i].getText().toString();
        }
    }


    @Override
    public void setContactData(ContactData data, JSONObject error) {

        // レイアウトを一旦削除
        _contlayout.removeAllViews();


        // 各フラグに従い、連絡先のレイアウトを作成、聞く
        _newMail = new EditText[data.ContactAdress.length];

        int i=0;

        // 連絡先入力設定部分生成
        for(i=0;i<data.ContactAdress.length;i++){

            // Every call first empties _contlayout, so calling this again replaces the rows
            // instead of adding to them.
            View setting_set = _inflater.inflate(R.layout.parts_contact_mail_edit, null);

            ((TextView)setting_set.findViewById(R.id.txtTitle)).setText( getString(R.string.CntctContactAdress_address) + String.valueOf(i+1).toUpperCase());


            _newMail[i] = (EditText) setting_set.findViewById(R.id.editText);
            _newMail[i].setHint(R.string.CntctContactAdress_address_plch);

            _newMail[i].setText(data.ContactAdress[i]);

            _newMail[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            // 0番目だけ修正可能フラグをチェック
            if(i==0) {
                // A ContactAdressOption of 1 locks only the first address; any other value leaves
                // every field editable.
                if(data.ContactAdressOption==1)
                    _newMail[i].setEnabled(false);
            }

            Button testMailButton = (Button)setting_set.findViewById(R.id.btnSendMail);
            testMailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Takes the button's grandparent as the row root. The row layout must
                    // therefore nest the button two levels below the view that contains editText.
                    View target = (View)v.getParent().getParent();
                    TextView txt =  (TextView)target.findViewById(R.id.editText);
                    _sendAdress = txt.getText().toString();

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    // An empty field shows an error dialog and never calls TestMailAPI.
                    if( _sendAdress.length() > 0 ) {

                        builder.setTitle(getString(R.string.common_conf_title));
                        builder.setMessage(_sendAdress + getString(R.string.CntctContactAdress_msg_confirm));
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The test mail is sent only after OK is pressed. complete shows
                                // the address with a done message, and fail shows a generic error
                                // that does not use statusCode.
                                TestMailAPI testMail = new TestMailAPI(getActivity());
                                testMail.sendTestMail(_sendAdress, new TestMailAPI.TestMailAPIListener() {
                                    @Override
                                    public void complete() {
                                        AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                                        builder2.setTitle(getString(R.string.common_conf_title));
                                        builder2.setMessage( _sendAdress + getString(R.string.CntctContactAdress_msg_comp));
                                        builder2.setPositiveButton("OK", null);
                                        builder2.show();
                                    }

                                    @Override
                                    public void fail(int statusCode) {
                                        AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                                        builder2.setTitle(getString(R.string.common_err_title));
                                        builder2.setMessage(getString(R.string.CntctContactAdress_msg_fail));
                                        builder2.setPositiveButton("OK", null);
                                        builder2.show();
                                    }
                                });


                            } // onClick()
                        });
                        builder.setNegativeButton(getString(R.string.common_cancel), null);

                    }else{
                        builder.setTitle(getString(R.string.common_err_title));
                        builder.setMessage( getString(R.string.CntctContactAdress_msg_error));
                        builder.setPositiveButton("OK", null);
                    }

                    AlertDialog alert = builder.create();
                    alert.show();

                }
            });

            // エラーがあれば色を変える
            if(error!=null) {
                // Error keys are 1-based: the row at index 0 checks "ucaddr1", and index 2 checks
                // "ucaddr3".
                if(error.has("ucaddr"+(i+1))) {
                    setting_set.setBackgroundColor(Color.parseColor("#FF8CE6"));
                }

            }

            _contlayout.addView(setting_set);


        }

    }
}
