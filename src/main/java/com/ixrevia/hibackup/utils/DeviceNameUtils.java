/*
 * Weighs device names so that each UTF-16 unit in U+0391–U+FFE5 counts two and any other counts
 * one, then uses that weight to mask long names and to cap typed input. The filter factories
 * return Android InputFilters that keep or drop each inserted chunk whole.
 */
package com.ixrevia.hibackup.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import com.socks.library.KLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceNameUtils {
    /**
     * REG1 allows CJK ideographs, ASCII letters, digits and underscore; REG2 also allows a hyphen.
     */
    public static final String REG1 = "^[\\u4E00-\\u9FA5A-Za-z0-9_]+$";
    public static final String REG2 = "^[\\u4E00-\\u9FA5A-Za-z0-9_-]+$";
    public static final String REG_CHINESE = "[\u0391-\uFFE5]";
    public static final int MAX_CHAR_SZIE = 24;
    public static String deviceSpeName = "";
    public static final int SPECAIL_COUNT_SIZE = 12;
    public static String deviceName = "";

    // wide (Chinese) characters count as two
    public static int getCharlength(String str) {
        int valueLength = 0;
        for (int i = 0; i < str.length(); i++) {
            String temp = str.substring(i, i + 1);
            if (temp.matches(REG_CHINESE)) {
                valueLength += 2;
            } else {
                valueLength += 1;
            }
        }
        return valueLength;
    }

    /**
     * Names weighing more than 12 keep a prefix and a suffix of at most 6 each, joined by "**";
     * each loop stops on the character that passes 6 and leaves that character out. Example: a
     * 14-letter name keeps indices 0–5 and 8–13, dropping the two in the middle.
     */
    public static String getSpecialStyleString(String src) {
        if (TextUtils.isEmpty(src)) return "";
        int charSize = getCharlength(src);

        if (charSize > SPECAIL_COUNT_SIZE) {
            int midSize = SPECAIL_COUNT_SIZE / 2;
            int leftSize = 0;
            int i = 0;
            for (; i < src.length(); i++) {
                String temp = src.substring(i, i + 1);
                if (temp.matches(REG_CHINESE)) {
                    leftSize += 2;
                } else {
                    leftSize += 1;
                }
                if (leftSize > midSize) {
                    break;
                }
            }
            int rightSize = 0;
            int j = src.length();
            for (; j > 0; j--) {
                String temp = src.substring(j - 1, j);
                if (temp.matches(REG_CHINESE)) {
                    rightSize += 2;
                } else {
                    rightSize += 1;
                }
                if (rightSize > midSize) {
                    break;
                }
            }
            src = src.substring(0, i) + "**" + src.substring(j);

        }

        KLog.e("LZF_device_name", src);
        return src;
    }

    public static InputFilter getEditInputFilter(String regStr) {
        return new InputFilter() {
            // Rejects the whole inserted chunk if it is not made only of allowed characters, or if
            // the existing text plus the chunk would weigh over 24. For example, text weighing 22
            // accepts one Chinese character but then refuses any more. Returning source keeps the
            // input as typed.
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                Pattern pattern = Pattern.compile(regStr);
                Matcher matcher = pattern.matcher(source);
                if (!matcher.matches()) {
                    source = "";
                }
                int spannedChar = getCharlength(dest.toString());
                int sourceChar = getCharlength(source.toString());
                return spannedChar + sourceChar > MAX_CHAR_SZIE ? "" : source;
            }
        };
    }

    public static InputFilter getCustomEditInputFilter(String regStr) {
        return new InputFilter() {
            // Here regStr lists forbidden characters: any match anywhere in the chunk drops it,
            // and no length cap applies.
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                Pattern pattern = Pattern.compile(regStr);
                Matcher matcher = pattern.matcher(source);
                return matcher.find() ? "" : source;
            }
        };
    }

    public enum DEVICE_NAME_TIP {
        NAME_NULL, NAME_LARGE, NAME_SPECAIL, NAME_EXIST, NAME_LEGAL
    }

}
