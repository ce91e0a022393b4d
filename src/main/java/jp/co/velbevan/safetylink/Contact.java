/*
 * Shows and edits the user's contact data. onCreate loads the data through ContactInfoAPI and
 * stores it in Data; only on success is the ContactTop fragment added. The update button hands a
 * copy of Data to updateFragment, sends that copy through ContactInfoEditAPI and passes the
 * server's data and error back to updateFragment.
 */
package jp.co.velbevan.safetylink;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.velbevan.safetylink.WebAPI.ContactInfoAPI;
import jp.co.velbevan.safetylink.WebAPI.ContactInfoEditAPI;
import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.model.ContactData;
import jp.co.velbevan.safetylink.parts.ContactTop;

import org.json.JSONObject;

public class Contact extends BaseActivity {

    /**
     * changeContactData is called with the copy about to be sent, setContactData with the server's
     * reply and its error object.
     */
    public interface ContactDataUpdateInterface
    {
        void changeContactData(ContactData data);
        void setContactData(ContactData data, JSONObject error);
    }


    public ContactData Data = null;
    /**
     * Error object from the last update; null after a success or after the back key.
     */
    public JSONObject Error = null;
    public ContactDataUpdateInterface updateFragment = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact);

        View updateBtn = findViewById(R.id.btnUpdate);
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)

            {
                // Nothing is sent until updateFragment has been set.
                if (updateFragment == null)
                    return;
                // Changes go into a copy, so Data keeps the last saved values when the server
                // rejects the update.
                final ContactData dt = Data.copyData();
                updateFragment.changeContactData(dt);
                ContactInfoEditAPI api = new ContactInfoEditAPI(Contact.this);

                api.SetContactData(dt, new ContactInfoEditAPI.ContactInfoEditListener() {
                    @Override
                    public void complete(ContactData data, String msg, JSONObject error) {
                        Error = error;
                        if (Error == null) {
                            // Only a non-empty password replaces the stored one.
                            if(dt.Password.length() > 0){
                                // パスワードを保存する
                                Common.shaerdInstance().SetPassword(dt.Password);
                            }
                            if (dt.Family_Password.length() > 0 && Common.shaerdInstance().GetFamilyNo() != 0){
                                // 非連絡先パスワードを保存する
                                Common.shaerdInstance().SetPassword(dt.Family_Password);
                            }
                            Data = data;
                            showDlg(msg,null);
                        }
                        else
                        {
                            showErrDlg(msg);
                        }
                        // The fragment gets the result both on success and on a server-side error;
                        // when the request itself fails it is not called.
                        updateFragment.setContactData(data, error);
                    }
                    @Override
                    public void fail(int code) {
                        showErrDlg(getString(R.string.common_err_regist) + "(" + code + ")");
                    }
                });
            }
        });

        ContactInfoAPI api = new ContactInfoAPI(this);
        api.GetContactData(new ContactInfoAPI.ContactDataListener() {
            @Override
            public void complete(ContactData data) {
                // Data is set before ContactTop is added, and the fragment is added only when
                // loading succeeds.
                Data = data;
                FragmentManager manager = getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                ContactTop contentFragment = new ContactTop();
                transaction.add(R.id.contactContent, contentFragment, "ContactTop");
                transaction.commit();
            }
            @Override
            public void fail(int code) {
                showErrDlg(getString(R.string.common_err_communicati) + "(" + code + ")");
            }
        });

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Pressing back clears the last update error.
            Error = null;
        }
        return super.dispatchKeyEvent(event);
    }
}
