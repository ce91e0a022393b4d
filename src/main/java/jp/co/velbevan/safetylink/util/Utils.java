/*
 * Static helpers that fold full-width text to ASCII and check a runtime permission against the
 * application context.
 */
package jp.co.velbevan.safetylink.util;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import jp.co.velbevan.safetylink.MainApplication;

public class Utils {

    /**
     * 全角英数記号・全角スペースを半角に変換する
     * @param lower trueの場合は小文字にもする
     */
    public static String toSmallAscii(boolean lower, String str) {
        StringBuilder sb = new StringBuilder(str.length());
        for (char c : str.toCharArray()) {
            // Full-width ! through ~ sit 0xFEE0 above ASCII, e.g. 'Ａ' (U+FF21) minus 0xFEE0 gives
            // 'A' (U+0041). The ideographic space becomes a plain space.
            if (c >= '\uFF01' && c <= '\uFF5E') {
                c = (char) (c - 0xFEE0);
            } else if (c == '\u3000') {
                c = ' ';
            }
            sb.append(c);
        }
        // Locale.ROOT keeps the lower-casing the same whatever the device language.
        return lower ? sb.toString().toLowerCase(Locale.ROOT) : sb.toString();
    }

    /**
     * パーミッションが許可されているか
     */
    public static boolean checkPermissionIsAllow(String permission) {
        return ContextCompat.checkSelfPermission(MainApplication.getInstance(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }
}
