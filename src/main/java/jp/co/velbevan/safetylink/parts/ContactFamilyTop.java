/*
 * Top page of the family settings. It edits the shared family password and comment and lists six
 * numbered family entries. Tapping an entry swaps the `contactContent` area for a `ContactFamily`
 * whose `Number` is the tapped position, and pushes that change onto the back stack. The fragment
 * registers itself as the `Contact` activity's `updateFragment`. `setContactData` fills the two
 * fields and colours their containers by error keys, and `changeContactData` copies the text back
 * into the data.
 */
package jp.co.velbevan.safetylink.parts;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.co.velbevan.safetylink.Contact;
import jp.co.velbevan.safetylink.R;
import jp.co.velbevan.safetylink.model.ContactData;

import org.json.JSONObject;

public class ContactFamilyTop extends Fragment implements Contact.ContactDataUpdateInterface
{
    private FrameLayout _fpasslayout = null;
    private EditText _fpass = null;
    private LinearLayout _commentlayout = null;
    private EditText _comment = null;

    //================================================================================
    // Common Function
    //================================================================================
    //--------------------------------------------------------------------------------
    // 画面生成
    //--------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_contact_family, null);

        //各種情報
        TextView txttitle = (TextView) getActivity().findViewById(R.id.txtTitle);
        txttitle.setText(getString(R.string.CntctFamilyInfo_family));

        Contact act = (Contact)getActivity();
        // Registration comes before the views exist. `setContactData` is called only at the end,
        // because it writes into the fields looked up below.
        act.updateFragment = this;

        _fpasslayout = (FrameLayout)view.findViewById(R.id.layoutFPass);
        _fpass = (EditText)view.findViewById(R.id.editText);
        _commentlayout = (LinearLayout)view.findViewById(R.id.layoutComment);
        _comment = (EditText)view.findViewById(R.id.editComment);
        _comment.setHint(R.string.CntctFamilyInfo_coment_plch);

        {
            // リスト生成
            ListView listView = (ListView) view.findViewById(R.id.ListView);
            //リスト設定
            listView.setAdapter(new FamilyListadtp(view.getContext()));
            //リスト選択
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 to 5 becomes `ContactFamily.Number`. The back-stack entry lets
                    // the user return to this list. The new fragment makes itself `updateFragment`
                    // when its view is created.
                    FragmentTransaction transaction=getActivity().getSupportFragmentManager().beginTransaction();
                    ContactFamily family = new ContactFamily();
                    family.Number = position;
                    transaction.replace(R.id.contactContent, family, "ContactFamily");
                    transaction.addToBackStack("ContactFamily");
                    transaction.commit();
                }
            });
        }

        setContactData(act.Data, act.Error);
        return view;
    }

    //--------------------------------------------------------------------------------
    // 入力情報の読み込み
    //--------------------------------------------------------------------------------
    @Override
    public void changeContactData(ContactData change)
    {
        change.Family_Password = _fpass.getText().toString();
        change.Family_coment = _comment.getText().toString();
    }

    //--------------------------------------------------------------------------------
    // データの設定
    //--------------------------------------------------------------------------------
    @Override
    public void setContactData(ContactData change, JSONObject err)
    {
        // Each field's container gets either the error colour or white on every call, so a later
        // call without that error clears an earlier highlight.
        _fpass.setText(change.Family_Password);
        if ( (err!=null) && (err.has("fami_pass")) ) {
            _fpasslayout.setBackgroundColor(Color.parseColor("#FF8CE6"));

        } else {
            _fpasslayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
        // The comment field follows the same highlight-or-reset rule with key `"fami_comment"`.
        _comment.setText(change.Family_coment);
        if ( (err!=null) && (err.has("fami_comment")) ) {
            _commentlayout.setBackgroundColor(Color.parseColor("#FF8CE6"));

        } else {
            _commentlayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
    }

    //================================================================================
    // リストビュー構築用アダプタ
    //================================================================================
    private class FamilyListadtp extends BaseAdapter {
        /**
         * Kept from the constructor, which uses it to obtain the layout inflater.
         */
        private Context context;				//! コンテキスト
        private LayoutInflater layoutInflater = null;

        // 初期化
        public FamilyListadtp(Context context) {
            //親のコンテキスト
            this.context = context;

            //レイアウトインフレータの生成
            layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // リストに表示するアイテムの数
        public int getCount() {
            // The count is fixed at six rows, independent of the data. A tapped position therefore
            // indexes `FamilyInfo` only when it has at least six entries.
            return 6;
        }

        // 表示（リストの１行）させたいデータをセットする
        public Object getItem(int position) {
            // Returns the same numbered label that the row displays.
            return getString(R.string.CntctFamilyInfo_family) + String.valueOf(position+1).toUpperCase();
        }

        // リストのid を返す
        public long getItemId(int position) {
            return position;
        }

        // 実際に１行ずつセルを表示させる
        public View getView(int position, View convertView, ViewGroup parent) {
            //cell_contact_normalのレイアウトでセルを生成
            View cell = layoutInflater.inflate(R.layout.cell_contact_normal, parent, false);

            TextView txt = (TextView) cell.findViewById(R.id.txtTitle);
            txt.setText(getString(R.string.CntctFamilyInfo_family) + String.valueOf(position+1).toUpperCase());

            return cell;
        }
    }
}
