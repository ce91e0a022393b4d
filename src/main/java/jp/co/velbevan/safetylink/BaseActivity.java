/*
 * Base activity for the screens: it applies the stored app language on creation and keeps
 * getIntent current when a new intent arrives. On each resume it logs in again when the stored
 * device token differs from the old one. Its dialog helpers all go through the one mAlertDialog
 * field and dismiss any dialog still showing before building the next, so at most one of them is
 * visible per activity. The single-choice dialog pairs SingleChooseDialog with
 * MySimpleArrayAdapter, whose radio-button clicks report the chosen index to a CallBackConfirm.
 */
package jp.co.velbevan.safetylink;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.fragment.app.FragmentActivity;

import jp.co.velbevan.safetylink.WebAPI.LoginAPI;
import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.util.LocaleHelper;

public class BaseActivity extends FragmentActivity {

    private static final String TAG = "BaseActivity";

    protected void showDlg(String message, DialogInterface.OnClickListener onClickListener) {
        //多重にダイアログが出ないようにする
        if(mAlertDialog!=null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        //ダイアログを表示する
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Blank lines above and below pad the message inside the dialog.
        builder.setMessage("\n" + message + "\n");
        builder.setPositiveButton("OK", onClickListener);
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * エラーダイアログ表示
     *
     * @param errstr     エラーメッセージ
     */
    protected void showErrDlg(String errstr) {
        // Any exception while building or showing the dialog is caught and dropped, so reporting
        // an error never throws into the caller's callback.
        try{
            if(mAlertDialog!=null && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.common_err_title));
            builder.setMessage(errstr);
            // A null listener makes OK just close the dialog.
            builder.setPositiveButton("OK", null);
            mAlertDialog = builder.create();
            mAlertDialog.show();
        }
        catch(Exception e) {
        }
    }

    protected void showConfirmDlg(String message, DialogInterface.OnClickListener onClickListener) {
        //多重にダイアログが出ないようにする
        if(mAlertDialog!=null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        //ダイアログを表示する
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.common_conf_title));
        builder.setMessage(message);
        builder.setPositiveButton("OK", onClickListener);
        // Both buttons share one listener, which tells them apart by its which argument:
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        builder.setNegativeButton(getString(R.string.common_cancel), onClickListener);
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    protected void showSingleChoiceDlg(String title, String[] items, int selected, CallBackConfirm listener) {
        //多重にダイアログが出ないようにする
        if(mAlertDialog!=null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }

        mAlertDialog = new SingleChooseDialog(this, items, selected, listener);
        mAlertDialog.show();
    }

    protected void showExDlg(String title, String message, String posBtnLabel,String negBtnLabel, DialogInterface.OnClickListener onClickListener)
    {
        //多重にダイアログが出ないようにする
        if(mAlertDialog!=null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }

        //ダイアログを表示する
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(posBtnLabel, onClickListener);
        builder.setNegativeButton(negBtnLabel, onClickListener);
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * Callback for choice dialogs: which is the chosen index and dialog is the dialog holding the
     * list.
     */
    public interface CallBackConfirm
    {
        void onClick(int which, Dialog dialog);
    }

    /**
     * Dialog whose content is a list of radio buttons; it keeps the items, the initial choice and
     * the listener until onCreate builds the list.
     */
    public class SingleChooseDialog extends AlertDialog {
        CallBackConfirm mListener;

        private int mSelected;
        private String[] mItems;

        public SingleChooseDialog(Context context, String[] items,int selected, CallBackConfirm listener) {
            super(context);
            // A transparent window, so only the layout's own background shows.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mItems = items;
            mSelected = selected;
            mListener = listener;
        }

        @Override
        protected void onCreate(Bundle savedIinstanceState) {
            super.onCreate(savedIinstanceState);
            setContentView(R.layout.dialog_list_item);
            ListView listview = (ListView) findViewById(R.id.listview);
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            listview.setLayoutParams(linearParams);
            listview.setAdapter(new MySimpleArrayAdapter(getContext(),mItems, mSelected, new CallBackConfirm() {
                @Override
                public void onClick(int which, Dialog dialog) {
                    // The adapter passes a null dialog; this dialog is put in its place before the
                    // caller's listener runs, so the caller can dismiss it.
                    mListener.onClick(which, SingleChooseDialog.this);
                }
            }));
        }
    }
    /**
     * Adapter that draws each value as a radio button, checks only the one at mSelectedPosition
     * and acts as the click listener of every button.
     */
    public class MySimpleArrayAdapter extends ArrayAdapter<String> implements View.OnClickListener {
        private final Context context;
        private final String[] values;
        private int mSelectedPosition;
        CallBackConfirm mListener;

        public MySimpleArrayAdapter(Context context, String[] values, int selected, CallBackConfirm listener) {
            super(context, R.layout.rtl_list_item, values);
            this.context = context;
            this.values = values;
            this.mSelectedPosition = selected;
            this.mListener = listener;
        }

        @Override
        public void onClick(View v) {
            RadioButton txtV = (RadioButton) v;
            String item = txtV.getText().toString();
            // The index is found by matching the button's text, so with duplicate labels the first
            // match is reported; e.g. values {A, B, A} and a tap on the third gives 0.
            mSelectedPosition = this.getPosition(item);
            // Redrawing moves the check to the tapped row, since each row's state comes from
            // mSelectedPosition.
            notifyDataSetChanged();
            mListener.onClick(mSelectedPosition, null);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.rtl_list_item, parent, false);

            final RadioButton option = (RadioButton) view.findViewById(R.id.text);
            option.setText(values[position]);
            if (mSelectedPosition == position) {
                option.setChecked(true);
            } else {
                option.setChecked(false);
            }

            option.setOnClickListener(this);
            return view;
        }
    }
    /**
     * The one dialog this activity currently owns; each show helper replaces it.
     */
    private AlertDialog mAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate and before subclasses call setContentView, so their layouts
        // are built in the stored language.
        LocaleHelper.setAppLang(this);
    }
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return the newest extras.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
       // A login runs only when a server is stored and the old and current device tokens differ.
       // FCMMessagingService makes them differ when the endpoint changes, and makes them equal on
       // first registration.
       if (!TextUtils.isEmpty(Common.shaerdInstance().GetServer()) && !Common.shaerdInstance().GetOldDeviceToken().equals(Common.shaerdInstance().GetDeviceToken())) {
            final BaseActivity activity = this;
            final LoginAPI api = new LoginAPI(activity);
            api.Server = Common.shaerdInstance().GetServer();
            api.UserID = Common.shaerdInstance().GetUserID();
            api.Password = Common.shaerdInstance().GetPassword();
            api.OldDeviceID = Common.shaerdInstance().GetOldDeviceToken();
            api.DeviceID = Common.shaerdInstance().GetDeviceToken();
            // No listener is set, so nothing here reacts to the login's result.
            api.Listener = null;
           Log.d(TAG, "OldDeviceID(edevtkn): " + api.OldDeviceID);
           Log.d(TAG, "DeviceID(ndevtkn): " + api.DeviceID);
            api.Login();
        }
    }
}
