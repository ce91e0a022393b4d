/*
 * Shows a first-run screen with one button that opens LocaleActivity. When that activity returns
 * RESULT_OK, this screen passes RESULT_OK to its caller and closes. Any other result leaves it
 * open.
 */
package jp.co.velbevan.safetylink;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class StartActivity extends BaseActivity {

    private static final int REQ_LOCALE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout();
    }

    private void setLayout() {
        setContentView(R.layout.activity_start);
        findViewById(R.id.locale_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(StartActivity.this,
                        LocaleActivity.class), REQ_LOCALE);
            }
        });
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled language choice keeps this screen open, so the caller gets no result yet.
        if (requestCode == REQ_LOCALE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
