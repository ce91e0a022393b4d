/*
 * Shows one safety-answer record passed in the launching Intent under "data" and lets the user
 * delete it. onCreate fills in the answer date, the flagged answer options and the comment. The
 * delete button asks for confirmation first, then delData sends the record's JanpiID to
 * JanpiDelAPI. On success the screen closes; on failure the status code is shown.
 */
package jp.co.velbevan.safetylink;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.co.velbevan.safetylink.WebAPI.JanpiDelAPI;
import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.model.JanpiData;

public class JanpiAns extends BaseActivity {

    /**
     * Record taken from the Intent in onCreate; delData later reads its JanpiID.
     */
    private JanpiData _Data = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_janpians);
        _Data = (JanpiData) getIntent().getSerializableExtra("data");
        ((TextView) findViewById(R.id.txtAnsDate)).setText(_Data.InsDate);
        // Adds one line per flag equal to 1, in JANPI_LIST index order 0 to 3. A newline is added
        // only when text already exists, so Safety=1 and Shelter=1 give entries 0 and 3 on two
        // lines with no leading or trailing break. If no flag is 1, the answer field stays empty.
        String ans = "";
        if(_Data.Safety == 1){
            ans += Common.shaerdInstance().JANPI_LIST[0];
        }
        if(_Data.Home == 1){
            if(ans.length() >0){
                ans += "\n";
            }
            ans += Common.shaerdInstance().JANPI_LIST[1];
        }
        if(_Data.Damage == 1){
            if(ans.length() >0){
                ans += "\n";
            }
            ans += Common.shaerdInstance().JANPI_LIST[2];
        }
        if(_Data.Shelter == 1){
            if(ans.length() >0){
                ans += "\n";
            }
            ans += Common.shaerdInstance().JANPI_LIST[3];
        }
        ((TextView) findViewById(R.id.txtAns)).setText(ans);
        ((TextView) findViewById(R.id.txtComent)).setText(_Data.Comment);
        // An empty comment shows a dash instead of blank text.
        if(_Data.Comment.length() == 0){
            ((TextView) findViewById(R.id.txtComent)).setText("ー");
        }
        findViewById(R.id.btnDel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showConfirmDlg(getString(R.string.janpiAnsView_del_confim), new DialogInterface.OnClickListener() {
                    // リスナーをセット
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button deletes; any other choice just closes the
                        // dialog.
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            delData();
                        }
                    }
                });
            }
        });
        findViewById(R.id.btnCan).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void delData(){
        JanpiDelAPI dl = new JanpiDelAPI(this);
        dl.delJanpi(_Data.JanpiID, new JanpiDelAPI.JanpiDelListener() {
            @Override
            public void complete(String message) {
                // Returns to the previous screen once the deletion succeeds.
                finish();
            }
            @Override
            public void fail(int statuCode) {
                // The screen stays open so the user can try again; the status code is appended in
                // parentheses.
                showErrDlg(getString(R.string.common_err_del) + "(" + statuCode + ")");
            }
        });
    }
}
