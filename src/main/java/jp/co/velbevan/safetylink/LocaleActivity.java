/*
 * Lets the user pick the app language and shows the build's version name. The choice is held in
 * mLang, seeded from LocaleHelper's default, and changed through a list dialog. It is applied only
 * when the update button is pressed, which sets and changes the locale, refreshes Common and
 * returns RESULT_OK.
 */
package jp.co.velbevan.safetylink;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.util.LocaleHelper;

public class LocaleActivity  extends BaseActivity {
	private int mLang = 0;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Seeding from the default means pressing update without picking anything applies that
        // default value.
        mLang = LocaleHelper.getDefaultLang();
        setLayout();
    }
    private void setLayout() {
        setContentView(R.layout.activity_locale);
    	findViewById(R.id.btnUpdate).setOnClickListener( new View.OnClickListener() {
			@Override
            public void onClick(View v) {
    			// The locale is applied to the application context, and Common is refreshed,
    			// before the result is returned.
    			LocaleHelper.setLocale(getApplicationContext(), mLang);
				LocaleHelper.change(getApplicationContext(), mLang);
    			Common.shaerdInstance().refresh();
    			setResult(RESULT_OK);
    			finish();
            }
    	});
    	
    	((TextView)findViewById(R.id.txtLanguage)).setText(LocaleHelper.getLangString(this));
		findViewById(R.id.layoutLanguage).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
        		builder.setTitle(getString(R.string.Locale_language));
        		builder.setItems(Common.shaerdInstance().LANG_LIST, new DialogInterface.OnClickListener() {
        		    public void onClick(DialogInterface dialog, int which) {
        		    	// Only two languages are handled: position 0 maps to Japanese, and any
        		    	// other position maps to English.
        		    	mLang = (which == 0)?LocaleHelper.LOCALE_JAPAN:LocaleHelper.LOCALE_ENGLISH;
        		    	((TextView)findViewById(R.id.txtLanguage)).setText(Common.shaerdInstance().LANG_LIST[mLang]);
        		    }
        		});
        		builder.show();
        	}
        });
		final TextView versionview = (TextView)findViewById(R.id.txtVersion);
		versionview.setText(BuildConfig.VERSION_NAME);
		 
    }
    
}
