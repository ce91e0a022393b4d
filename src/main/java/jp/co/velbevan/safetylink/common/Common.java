/*
 * Process-wide state reached through shaerdInstance. The resource string lists for the current
 * language, the server options, a pending push message ID and the last position are held in
 * memory. Server, login, device token and the location-sending setting are read from and written
 * to the default SharedPreferences on each call. The constructor loads resources through
 * MainApplication, so the first shaerdInstance call needs MainApplication.onCreate to have run.
 */
package jp.co.velbevan.safetylink.common;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.math.BigInteger;
import java.security.MessageDigest;

import jp.co.velbevan.safetylink.MainApplication;
import jp.co.velbevan.safetylink.R;

/**
 * アプリ全体で共有する状態。ログイン情報などの設定は端末に保存する。
 */
public class Common {

    private static Common instance = null;

    /**
     * Lazy creation without locking; the first call also loads the lists through refresh.
     */
    public static Common shaerdInstance() {
        if (instance == null) {
            instance = new Common();
        }
        return instance;
    }

    // 表示言語ごとのリスト（refreshで再読込）
    public String[] LANG_LIST;
    /**
     * Filled by refresh; refresh must run again after the language changes for these to follow it.
     */
    public String[] PREF_LIST;
    public String[] SEX_LIST;
    public String[] JANPI_LIST;

    // サーバーのオプション（ダッシュボード取得時に更新）
    public boolean Twitter = false;
    public boolean Janpi = false;

    // プッシュ通知から開くメッセージのID（-1:なし）
    public int PushReportID = -1;

    // 最後に取得した位置と住所
    private double latitude = 0;
    /**
     * Held only in memory, so they start again at 0 and "" in a new process.
     */
    private double longitude = 0;
    private String textAdder = "";

    private Common() {
        refresh();
    }

    /**
     * 現在の言語でリストを読み込み直す
     */
    public void refresh() {
        Resources res = MainApplication.getInstance().getResources();
        LANG_LIST = res.getStringArray(R.array.lang_list);
        PREF_LIST = res.getStringArray(R.array.pref_list);
        SEX_LIST = res.getStringArray(R.array.sex_list);
        JANPI_LIST = res.getStringArray(R.array.janpi_list);
    }

    public static String md5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            // BigInteger drops leading zero bytes, so %032x pads the result back to the full 32
            // hex digits of an MD5 digest.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // MD5 and UTF-8 are both required on every Java platform, so the checked exceptions
            // are wrapped as an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance());
    }

    private String getString(String key) {
        // A missing key reads as "", never null.
        return prefs().getString(key, "");
    }

    private void setString(String key, String value) {
        // apply saves in the background, while later reads see the new value at once.
        prefs().edit().putString(key, value).apply();
    }

    public String GetServer() { return getString("server"); }
    public void SetServer(String server) { setString("server", server); }

    public String GetUserID() { return getString("userid"); }
    public void SetUserID(String userID) { setString("userid", userID); }

    /** 入力されたままのパスワード */
    public String GetPasswordOrig() { return getString("password"); }
    public void SetPassword(String password) { setString("password", password); }

    /** サーバーに送るパスワード（MD5、未設定なら空） */
    public String GetPassword() {
        String password = GetPasswordOrig();
        // An unset password stays "" rather than becoming the MD5 of an empty string.
        return password.isEmpty() ? "" : md5(password);
    }

    public String GetUUID() { return getString("uuid"); }
    public void SetUUID(String uuid) { setString("uuid", uuid); }

    /**
     * Defaults to 0 when never saved; it returns an Integer, so callers can call toString on it.
     */
    public Integer GetFamilyNo() { return prefs().getInt("familyno", 0); }
    public void SetFamilyNo(int familyNo) { prefs().edit().putInt("familyno", familyNo).apply(); }

    public String GetDeviceToken() { return getString("devicetoken"); }
    public void SetDeviceToken(String token) { setString("devicetoken", token); }

    public String GetOldDeviceToken() { return getString("olddevicetoken"); }
    public void SetOldDeviceToken(String token) { setString("olddevicetoken", token); }

    public boolean GetSendLoc() { return prefs().getBoolean("sendloc", false); }
    public void SetSendLoc(boolean send) { prefs().edit().putBoolean("sendloc", send).apply(); }

    public double get_Latitude() { return latitude; }
    public void set_Latitude(double lat) { latitude = lat; }

    public double get_Longitude() { return longitude; }
    public void set_Logitude(double lng) { longitude = lng; }

    public String get_TextAdder() { return textAdder; }
    public void set_TextAdder(String adder) { textAdder = adder; }
}
