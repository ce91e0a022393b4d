/*
 * Menu fragment that lists the contact-setting sections. A tap either swaps a detail fragment into
 * contactContent on the back stack or starts the JanpiInfo activity. The host's update button is
 * hidden while the menu shows and made visible when a detail fragment opens. The adapter's entries
 * depend on FamilyOption and on Common's Janpi flag, while the click handler maps fixed positions
 * 0 to 4 to destinations.
 */
package jp.co.velbevan.safetylink.parts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import jp.co.velbevan.safetylink.Contact;
import jp.co.velbevan.safetylink.JanpiInfo;
import jp.co.velbevan.safetylink.R;
import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.model.ContactData;

public class ContactTop extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        TextView txt = (TextView) this.getActivity().findViewById(R.id.txtTitle);
        txt.setText(getString(R.string.ChangeContactView_title));


        // The update button belongs to the activity and is hidden here because the menu itself has
        // nothing to save.
        Button btn = (Button) this.getActivity().findViewById(R.id.btnUpdate);
        btn.setVisibility(View.INVISIBLE);

        View ret = inflater.inflate(R.layout.fragment_contact_list, null);

        Contact contact =
                (Contact) this.getActivity();

        //-- メニューをListViewにわたす
        ListView listview = (ListView) ret.findViewById(R.id.cntctMainList);
        // contact.Data may be null here; the adapter checks for that and then leaves out the
        // family entry.
        ContactMenuListadtp customAdapter = new ContactMenuListadtp(ret.getContext(), contact.Data);
        listview.setAdapter(customAdapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                // The button is shown on every tap, and the branches that go to JanpiInfo hide it
                // again.
                Button btn = (Button) ContactTop.this.getActivity().findViewById(R.id.btnUpdate);
                btn.setVisibility(View.VISIBLE);

                // Fragment開始
                FragmentManager manager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();

                // Positions map to 0 login, 1 address, 2 mail, 3 family or JanpiInfo, and 4
                // JanpiInfo. For example, with FamilyOption 0 and Janpi on, the list has four
                // entries and the fourth (pos 3) is the janpi label. Because FamilyOption is 0,
                // that tap goes to JanpiInfo.
                switch(pos) {
                    case 0:
                        transaction.replace(R.id.contactContent, new ContactLogin(), "ContactLogin");
                        transaction.addToBackStack("ContactLogin");
                        break;
                    case 1:
                        transaction.replace(R.id.contactContent, new ContactAdress(), "ContactAdress");
                        transaction.addToBackStack("ContactAdress");
                        break;
                    case 2:
                        transaction.replace(R.id.contactContent, new ContactMail(), "ContactMail");
                        transaction.addToBackStack("ContactMail");
                        break;
                    case 3:
                        // ファミリーコードが無効の場合、ジャンピまで飛ばす
                        if(contact.Data.FamilyOption == 0) {
                            btn = (Button) getActivity().findViewById(R.id.btnUpdate);
                            btn.setVisibility(View.INVISIBLE);

                            Intent intent = new Intent(getActivity(), JanpiInfo.class);
                            // Returns before commit, so the transaction begun above is dropped and
                            // contactContent keeps its current fragment.
                            startActivityForResult(intent, 0);

                            return;
                        }
                        transaction.replace(R.id.contactContent, new ContactFamilyTop(), "ContactFamilyTop");
                        transaction.addToBackStack("ContactFamilyTop");
                        break;
                    case 4:

                        btn = (Button) getActivity().findViewById(R.id.btnUpdate);
                        btn.setVisibility(View.INVISIBLE);

                        Intent intent = new Intent(getActivity(), JanpiInfo.class);
                        startActivityForResult(intent, 0);

                        return;
                }

                // Only positions 0 to 3 with a queued replace reach this line.
                transaction.commit();

            }

        });


        return ret;
    }

    /**
     * Listビュー用
     */
    private class ContactMenuListadtp extends BaseAdapter {
        private Context context;
        /**
         * Labels in display order; the list index equals the row position passed to onItemClick.
         */
        private ArrayList<String> List = new ArrayList<>();

        private LayoutInflater layoutInflater=null;

        //-- コンストラクタ
        public ContactMenuListadtp(Context context, ContactData data) {
            this.context = context;

            layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            List.add(getString(R.string.ChangeContactView_login_info));
            List.add(getString(R.string.ChangeContactView_address_info));
            List.add(getString(R.string.ChangeContactView_contact_info));
            // The family entry is added only when data exists and FamilyOption is non-zero, which
            // shifts any Janpi entry up to position 3.
            if(data!=null) {
                if(data.FamilyOption!=0) {
                    List.add(getString(R.string.ChangeContactView_family_info));
                }
            }

            // ジャンピ設定に応じて情報更新に項目を追加
            if( Common.shaerdInstance().Janpi ) {
                List.add(getString(R.string.ChangeContactView_janpi_info));
            }

        }

        @Override
        public int getCount() {
            return List.size();
        }

        @Override
        public Object getItem(int position) {
            return List.get(position);
        }

        /**
         * Ids equal positions; the click handler switches on pos and does not use them.
         */
        @Override
        public long getItemId(int position) {
            //-- positionをそのままIDとして返す
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A cell is inflated for every call, using parent for layout params without attaching
            // it.
            View ret = layoutInflater.inflate(R.layout.cell_contact_normal, parent,false);

            TextView txt = (TextView) ret.findViewById(R.id.txtTitle);
            txt.setText(List.get(position));

            return ret;

        }

    }
}
