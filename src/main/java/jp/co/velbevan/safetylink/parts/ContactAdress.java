/*
 * Shows each delivery-address slot of the contact data as one row. Each row shows the chosen entry
 * of `Common.shaerdInstance().PREF_LIST` and has a button that opens a picker over that list.
 * Picks go into a working array of list indexes, not into the data. `onCreateView` registers the
 * fragment as the host `Contact` activity's `updateFragment` and builds the rows from `act.Data`.
 * `changeContactData` later copies the working indexes back, so it needs `setContactData` to have
 * run first with data of the same slot count.
 */
package jp.co.velbevan.safetylink.parts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.co.velbevan.safetylink.Contact;
import jp.co.velbevan.safetylink.R;
import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.model.ContactData;

import org.json.JSONObject;

public class ContactAdress extends Fragment implements Contact.ContactDataUpdateInterface
{
    /**
     * Rows are added here, and it is emptied at the start of every `setContactData`.
     */
    private LinearLayout _contlayout = null;
    private LayoutInflater _inflater = null;
    /**
     * Holds the row whose button was tapped last. The dialog callback runs later and reads its
     * slot index and value label from this row.
     */
    private View _selectView = null;

    /**
     * Working copy of the slot values, one `PREF_LIST` index per slot, written back only by
     * `changeContactData`.
     */
    private int[] _newAdress = null;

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
        txttitle.setText(getString(R.string.ChangeContactView_address_info));

        // The cast requires the host activity to be `Contact`. `_inflater` and `_contlayout` must
        // already be set, because `setContactData` uses both.
        Contact act = (Contact)getActivity();
        act.updateFragment = this;
        setContactData(act.Data, act.Error);

        return view;
    }

    /**
     * Copies working index `i` into slot `i` for every slot of `change`. `_newAdress` must be at
     * least that long, and it is when `change` has the same slot count as the data last passed to
     * `setContactData`.
     */
    @Override
    public void changeContactData(ContactData change)
    {
        //配信先
        for(int i=0;i<change.Adress.length;i++) {
            change.Adress[i] = _newAdress[i];
        }
    }

    @Override
    public void setContactData(ContactData change, JSONObject err)
    {
        // Clearing first lets a repeated call rebuild the rows instead of appending a second set.
        _contlayout.removeAllViews();

        {
            //配信先
            _newAdress = new int[change.Adress.length];

            for(int i=0;i<change.Adress.length;i++) {
                _newAdress[i] = change.Adress[i];

                View v = _inflater.inflate(R.layout.parts_contact_adress, null);
                {
                    TextView txttitle = (TextView) v.findViewById(R.id.txtTitle);
                    // Slots are labelled from 1, so slot 0 gets the suffix "1".
                    txttitle.setText(getString(R.string.ChangeContactView_address_info) + String.valueOf(i+1).toUpperCase());

                    TextView txtValue = (TextView) v.findViewById(R.id.txtValue);
                    // The stored value is an index into `PREF_LIST` and must lie within its
                    // bounds.
                    txtValue.setText(Common.shaerdInstance().PREF_LIST[change.Adress[i]]);

                    //Button
                    Button btnAddress = (Button)v.findViewById(R.id.btnAddress);
                    // The tag carries the zero-based slot index to the click handler.
                    btnAddress.setTag(i);
                    btnAddress.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            // The button's parent is taken as the row view. The tag is copied onto
                            // that row so the dialog callback can find the slot.
                            _selectView = (View) v.getParent();
                            _selectView.setTag( v.getTag());

                            AlertDialog.Builder dlg = new AlertDialog.Builder(v.getContext());
                            dlg.setTitle(getString(R.string.ChangeContactView_address_info));
                            dlg.setItems(Common.shaerdInstance().PREF_LIST, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int select) {
                                    // `select` is the position picked in `PREF_LIST`. For example,
                                    // picking the fourth entry from the row tagged 1 sets
                                    // `_newAdress[1] = 3` and relabels that row.
                                    _newAdress[(int)_selectView.getTag()] = select;

                                    TextView txtValue = (TextView) _selectView.findViewById(R.id.txtValue);
                                    txtValue.setText(Common.shaerdInstance().PREF_LIST[select]);
                                }
                            });
                            dlg.show();
                        }
                    });
                }
                _contlayout.addView(v);
            }
        }
    }


}
