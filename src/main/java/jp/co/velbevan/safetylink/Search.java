/*
 * Searches the answer list. Each Search press installs a new adapter holding one placeholder
 * "processing" row, and drawing that row triggers an AnswerListAPI fetch. Results replace the
 * placeholder, and a full page of AnswerListAPI.MAX_COUNT rows appends a new placeholder, so
 * scrolling to the end loads the next page. The keyword and condition radios are read when each
 * fetch starts, not when Search is pressed. Tapping a real row fetches its answer through
 * AnswerAPI and opens Answer with both the list item and the answer data.
 */
package jp.co.velbevan.safetylink;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velbevan.safetylink.WebAPI.AnswerAPI;
import jp.co.velbevan.safetylink.WebAPI.AnswerListAPI;
import jp.co.velbevan.safetylink.model.AnswerData;
import jp.co.velbevan.safetylink.model.AnswerListData;

public class Search extends BaseActivity {

    /**
     * Set on each row tap and read when that tap's answer arrives.
     */
    protected AnswerListData _selectItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        RadioGroup group = (RadioGroup)this.findViewById(R.id.grpLoc);
        // The "no condition" radio starts checked, which maps to condition 0 in the fetch.
        group.check(R.id.radioNotCond);
        
        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListView listView = (ListView)findViewById(R.id.listView);
                // A fresh adapter discards earlier results and starts paging again from a single
                // placeholder.
                listView.setAdapter(new AnswerListadtp(Search.this));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ListView listView = (ListView)parent;
                        // Placeholder rows ignore taps.
                        if (((AnswerListData)listView.getItemAtPosition(position)).ProcessingCell) return;
                        _selectItem = (AnswerListData)listView.getItemAtPosition(position);

                        AnswerAPI answer = new AnswerAPI(Search.this);
                        answer.GetAnswer(_selectItem.MessageID, new AnswerAPI.AnswerListener() {
                            @Override
                            public void complete(AnswerData data) {
                                Intent intent = new Intent(Search.this, Answer.class);
                                intent.putExtra("listItem",_selectItem);
                                intent.putExtra("answer",data);
                                startActivity(intent);
                            }
                            @Override
                            public void fail(int res) {
                                showErrDlg(getString(R.string.common_err_communicati)+"("+res+")");
                            }
                        });
                    }
                });
            }
        });
    }

    private class AnswerListadtp extends BaseAdapter {
        public ArrayList<AnswerListData> List = new ArrayList<AnswerListData>();

        private LayoutInflater layoutInflater = null;
        private Context context;
        public AnswerListadtp(Context context){
            super();

            this.context = context;
            this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The list starts with one placeholder, so the first getView call starts the first
            // fetch.
            AnswerListData data = new AnswerListData();
            data.ProcessingCell = true;
            List.add(data);
        }

        @Override
        public int getCount() {
            return List.size();
        }

        @Override
        public Object getItem(int position) {
            return List.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final AnswerListData dt = List.get(position);
            // convertView is not reused; every call inflates a new row view.
            View v = layoutInflater.inflate(R.layout.cell_answer, parent, false);

            if(dt.ProcessingCell){
                v.findViewById(R.id.layoutNormal).setVisibility(View.GONE);
                // getView runs many times for the same row, so the Processing flag keeps the
                // placeholder to a single fetch. After a failed fetch the flag stays set, and only
                // a new Search press fetches again.
                if(!dt.Processing){
                    dt.Processing = true;

                    AnswerListAPI api = new AnswerListAPI(Search.this);
                    // Condition is 1 for "accept", 2 for "end", and 0 otherwise.
                    Integer condition = 0;
                    if(((RadioButton)findViewById(R.id.radioAccept)).isChecked()){ condition = 1; }
                    if(((RadioButton)findViewById(R.id.radioEnd)).isChecked()){ condition = 2; }
                    final AnswerListadtp adapter = this;
                    // The first argument is List.size(), which counts the placeholder: 1 on the
                    // first fetch, and N + 1 after one full page of N rows.
                    api.GetList(List.size(), ((EditText)findViewById(R.id.editText)).getText().toString(), condition, new AnswerListAPI.AnswerListListener() {
                        @Override
                        public void complete(ArrayList<AnswerListData> list) {
                            // The placeholder is swapped for the results. A page shorter than
                            // MAX_COUNT adds no new placeholder, which ends the paging.
                            List.remove(dt);
                            List.addAll(list);
                            if(list.size()==AnswerListAPI.MAX_COUNT){
                                AnswerListData data = new AnswerListData();
                                data.ProcessingCell = true;
                                List.add(data);
                            }
                            adapter.notifyDataSetChanged();
                        }
                        @Override
                        public void fail(int res) {
                            showErrDlg(getString(R.string.common_err_communicati)+"("+res+")");
                        }
                    });
                }
            }else{
                // On a data row the accept icon shows only when Accepting is set, and the
                // unanswered label only when Unanswered is set.
                v.findViewById(R.id.layoutProc).setVisibility(View.GONE);
                if(!dt.Accepting){
                    v.findViewById(R.id.acceptImage).setVisibility(View.INVISIBLE);
                }
                ((TextView)v.findViewById(R.id.lblTitle)).setText(dt.Title);
                ((TextView)v.findViewById(R.id.lblDate)).setText(dt.DateTime);
                if(!dt.Unanswered){
                    v.findViewById(R.id.lblAns).setVisibility(View.INVISIBLE);
                }
            }


            return v;
        }
    }

}
