/*
 * Stores the app's language choice as an int in the default SharedPreferences and applies it to a
 * Context's resources and the JVM default locale. LOCALE_UNKNOWN means nothing has been saved yet,
 * which isStart reports. setAppLang reads the saved value and passes it to change, which does
 * nothing for LOCALE_UNKNOWN.
 */
package jp.co.velbevan.safetylink.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import java.util.Locale;

import jp.co.velbevan.safetylink.R;

public class LocaleHelper {
    /**
     * Preference key under which setLocale and getLocale store the choice.
     */
    private static final String PRF_LOCALE = "Locale";

    public static final int LOCALE_UNKNOWN = -1;
    public static final int LOCALE_JAPAN   = 0;
    public static final int LOCALE_ENGLISH = 1;

    /**
     * 指定されたロケールに変更する（未設定の場合は何もしない）
     */
    public static void change(Context context, int locale) {

        if (locale == LOCALE_UNKNOWN)
            return;

        // Any value other than LOCALE_ENGLISH, including LOCALE_JAPAN, ends up as Japanese.
        Locale userLocale = Locale.JAPAN;

        switch (locale) {

            case LOCALE_ENGLISH:
                userLocale = Locale.ENGLISH;
                break;
        }
        // Changes the JVM default as well, so afterwards getDefaultLang and getLangString reflect
        // the app's choice rather than the system's.
        Locale.setDefault(userLocale);

        Configuration config;

        // The resources' own Configuration is changed in place and then passed to
        // updateConfiguration to take effect.
        config = context.getResources().getConfiguration();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(userLocale);
        }
        else {
            config.locale = userLocale;
        }

        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        res.updateConfiguration(config, dm);

    }

    /**
     * システム設定のデフォルト言語を元にアプリで使用するデフォルト言語を取得する
     * @return 0:日本語 1:それ以外
     */
    public static int getDefaultLang() {

        // Locale.JAPAN is ja_JP and JAPANESE is plain ja. Japanese with any other country code
        // therefore falls through to English.
        if (Locale.getDefault().equals(Locale.JAPAN) || Locale.getDefault().equals(Locale.JAPANESE)) {
            return LOCALE_JAPAN;
        }

        return LOCALE_ENGLISH;
    }

    public static boolean isStart(Context context) {
        return getLocale(context) == LOCALE_UNKNOWN;
    }

    public static void setAppLang(Context context) {
        int locale = getLocale(context);

        change(context, locale);
    }

    /**
     * 保存されたロケールを取得
     */
    public static int getLocale(Context context) {

        int locale = LOCALE_UNKNOWN;

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs != null) {
            // Returns LOCALE_UNKNOWN when nothing has been saved under the key.
            locale = prefs.getInt(PRF_LOCALE, LOCALE_UNKNOWN);
        }

        return locale;
    }

    public static void setLocale(Context context, int locale) {

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(PRF_LOCALE, locale);

            // apply writes asynchronously, but a following getLocale in the same process already
            // sees the new value.
            editor.apply();
        }
    }

    public static String getLangString(Context context) {

        // Uses the current default locale, not the saved preference.
        int locale = LocaleHelper.getDefaultLang();

        if (locale == LOCALE_JAPAN) {
            return context.getString(R.string.Locale_japan);
        }

        return context.getString(R.string.Locale_english);
    }

}
