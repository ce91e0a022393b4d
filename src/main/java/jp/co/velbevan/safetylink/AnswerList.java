/*
 * Shows a paged list of answer items and opens the answer screen either for a tapped item or for a
 * report id left by a push message. The adapter starts with one placeholder row. Drawing that row
 * fetches a page through AnswerListAPI and replaces the placeholder with the results. If the page
 * was full, a new placeholder is appended, so scrolling to the end pulls the next page. A tap
 * fetches the item's answer through AnswerAPI and passes both the item and the answer to Answer.
 * onRestart resets the list to a single placeholder, so loading starts again from the first page.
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velbevan.safetylink.WebAPI.AnswerAPI;
import jp.co.velbevan.safetylink.WebAPI.AnswerListAPI;
import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.model.AnswerData;
import jp.co.velbevan.safetylink.model.AnswerListData;

public class AnswerList extends BaseActivity {

    /**
     * Item tapped last; the answer callback reads it to fill the "listItem" extra.
     */
    protected AnswerListData _selectItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_list);

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new AnswerListadtp(this));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView listView = (ListView) parent;
                // Placeholder rows carry no message, so tapping the loading row does nothing.
                if (((AnswerListData) listView.getItemAtPosition(position)).ProcessingCell) return;
                _selectItem = (AnswerListData) listView.getItemAtPosition(position);

                AnswerAPI api = new AnswerAPI(AnswerList.this);
                // Answer is opened only once the answer arrives; on failure an error dialog with
                // the code is shown and the list stays as it is.
                api.GetAnswer(_selectItem.MessageID, new AnswerAPI.AnswerListener() {
                    @Override
                    public void complete(AnswerData data) {
                        Intent intent = new Intent(AnswerList.this, Answer.class);
                        intent.putExtra("listItem", _selectItem);
                        intent.putExtra("answer", data);

                        startActivity(intent);

                    }
                    @Override
                    public void fail(int code) {
                        showErrDlg(getString(R.string.common_err_communicati) + "(" + code + ")");
                    }
                });
            }
        });

        // -1 means no pending report; FCMMessagingService stores the report id here when a message
        // with an id arrives and a server is set.
        if (Common.shaerdInstance().PushReportID != -1) {
            // Only MessageID and Accepting are filled in, since the report id is all that is known
            // here.
            final AnswerListData list = new AnswerListData();
            list.MessageID = Common.shaerdInstance().PushReportID;
            list.Accepting = true;
            AnswerAPI api = new AnswerAPI(AnswerList.this);
            api.GetAnswer(list.MessageID, new AnswerAPI.AnswerListener() {
                @Override
                public void complete(AnswerData data) {
                    Intent intent = new Intent(AnswerList.this, Answer.class);
                    intent.putExtra("listItem", list);
                    intent.putExtra("answer", data);

                    startActivity(intent);

                }
                @Override
                public void fail(int code) {
                    showErrDlg(getString(R.string.common_err_communicati) + "(" + code + ")");
                }
            });
            // Cleared right after the request starts, not in a callback, so the same report is not
            // opened again if this screen is created anew, even when the request fails.
            Common.shaerdInstance().PushReportID = -1;
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        ListView listView = (ListView) findViewById(R.id.listView);
        AnswerListadtp adtp = (AnswerListadtp) listView.getAdapter();
        // Dropping all rows and adding a fresh placeholder makes the next getView reload from the
        // first page, so changes made while away show up.
        adtp.List.clear();
        AnswerListData last = new AnswerListData();
        last.ProcessingCell = true;
        adtp.List.add(last);

        adtp.notifyDataSetChanged();
    }
    private class AnswerListadtp extends BaseAdapter{

        /**
         * Rows in display order; a row with ProcessingCell set is a loading placeholder, not an
         * answer item.
         */
        public ArrayList<AnswerListData> List = new ArrayList<>();

        private LayoutInflater layoutInflater = null;
        private Context context = null;

        public AnswerListadtp(Context context) {
            this.context = context;
            layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // This initial placeholder makes the first getView start loading the first page.
            AnswerListData data = new AnswerListData();
            data.ProcessingCell = true;
            this.List.add(data);
        }

        @Override
        public int getCount() {
            return List.size();
        }

        @Override
        public Object getItem(int i) {
            return List.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final AnswerListData data = List.get(i);
            final BaseAdapter adapt = this;

            // A fresh view is inflated for every row instead of reusing the recycled one, so each
            // row starts from the layout's default visibilities and only the hides below need
            // setting.
            view = layoutInflater.inflate(R.layout.cell_answer, viewGroup, false);
            if (data.ProcessingCell)
            {
                view.findViewById(R.id.layoutNormal).setVisibility(View.GONE);
                // Processing marks a request already in flight, so redrawing the placeholder sends
                // no second request; after a failure it stays true and nothing is retried until
                // onRestart puts in a new placeholder.
                if (!data.Processing) {
                    data.Processing = true;
                    AnswerListAPI api = new AnswerListAPI(context);
                    // The current size is passed with the placeholder included: 1 on the first
                    // call, and MAX_COUNT + 1 after one full page.
                    api.GetList(List.size(), new AnswerListAPI.AnswerListListener() {
                        @Override
                        public void complete(ArrayList<AnswerListData> list) {
                            List.remove(data);
                            List.addAll(list);
                            // A page exactly MAX_COUNT long may have more behind it, so a
                            // placeholder is appended to load the next page when it is drawn; a
                            // shorter page ends the list.
                            if (list.size() == AnswerListAPI.MAX_COUNT) {
                                AnswerListData last = new AnswerListData();
                                last.ProcessingCell = true;
                                List.add(last);
                            }
                            adapt.notifyDataSetChanged();
                        }

                        @Override
                        public void fail(int code) {
                            showErrDlg(getString(R.string.common_err_communicati) + "(" + code + ")");
                        }
                    });
                }
            } else {
                view.findViewById(R.id.layoutProc).setVisibility(View.GONE);
                // INVISIBLE hides the accept icon but keeps its space in the row.
                if (!data.Accepting)
                    view.findViewById(R.id.acceptImage).setVisibility(View.INVISIBLE);

                ((TextView)view.findViewById(R.id.lblTitle)).setText(data.Title);
                ((TextView)view.findViewById(R.id.lblDate)).setText(data.DateTime);

                TextView lblAns = (TextView)view.findViewById(R.id.lblAns);
                TextView lblNotRequired = (TextView)view.findViewById(R.id.lblNotRequired);
                // When an answer is requested, lblAns shows only while unanswered and otherwise
                // keeps its space; when none is requested, lblAns is removed and lblNotRequired is
                // shown instead.
                if(data.AnswerRequestFlg){
                    // 回答が必要
                    if(data.Unanswered){
                        lblAns.setVisibility(View.VISIBLE);
                    }else{
                        lblAns.setVisibility(View.INVISIBLE);
                    }
                }else{
                    // 回答が不要
                    lblAns.setVisibility(View.GONE);
                    lblNotRequired.setVisibility(View.VISIBLE);
                }
            }

            return view;
        }
    }
}
