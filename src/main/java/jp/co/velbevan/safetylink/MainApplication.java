/*
 * Keeps the running Application in a static field set in onCreate, so code without a Context can
 * reach it, then applies the saved language to the whole app.
 */
package jp.co.velbevan.safetylink;

import android.app.Application;

import jp.co.velbevan.safetylink.util.LocaleHelper;

public class MainApplication extends Application {

    private static MainApplication instance = null;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // 保存された言語をアプリ全体に適用する（Commonのリストもこの言語で読み込まれる）
        LocaleHelper.setAppLang(this);
    }
}
