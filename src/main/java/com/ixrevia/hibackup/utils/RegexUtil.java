/*
 * Static regex checks and helpers for user-typed text. They recognise offline-download links,
 * split pasted link lists, test for Chinese characters, letters, digits or characters not allowed
 * in file names, and grade password strength. Patterns are compiled once into static fields and
 * shared by every call. splitDownloadUrl builds a list that isAllDownloadUrl then validates entry
 * by entry through isDownloadUrl.
 */
package com.ixrevia.hibackup.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Description :正则表达式类,此类中存放了一些常用的正则表达式校验方法
 */

public class RegexUtil {
    public static String rename = "/ * ? \" : \\  | < >";// 正常传到windows上不允许上传的名字
    /**
     * Same nine characters as the readable list above, written as a regex character class;
     * PATTERN_FILE_NAME compiles an identical class.
     */
    public static String RENAME = "[/:*?\"\\\\<>|]";// 正常传到windows上不允许上传的名字
    /**
     * Narrower set: it adds the space but leaves out slash and backslash.
     */
    public static String RENAME_BAIDU_SPEACIAL = "[\"?|<>:* ]";// windows和百度云上均不允许上传的名字
    private static Pattern PATTERN_CHINESE = Pattern.compile("^[\\u4E00-\\u9FA5]+$");
    private static Pattern PATTERN_FILE_NAME = Pattern.compile("[/:*?\"\\\\<>|]");
    private static Pattern PATTERN_DOWNLOAD_URLS = Pattern.compile("(?i)http(?-i)://|(?i)https(?-i)://|(?i)ftp(?-i)://|(?i)magnet(?-i):");
    private static Pattern PATTERN_ONE_DOWNLOAD_URL = Pattern.compile("((?i)http(?-i)://|(?i)https(?-i)://|(?i)ftp(?-i)://|(?i)magnet(?-i):)[^\n]*");
    /**
     * Whitespace runs plus tab, CR and LF; with replaceAll this deletes every whitespace
     * character, including spaces in the middle of a line.
     */
    private static Pattern PATTERN_BLACK = Pattern.compile("\\s*|\t|\r|\n");
    private static Pattern Patter_Letter = Pattern.compile("[a-zA-Z]");
    private static Pattern PATTER_NUMBER = Pattern.compile("[0-9]");

    /**
     * 校验离线下载地址
     *
     * @param downloadUrl 字符串
     * @return 是否匹配
     */
    public static boolean isDownloadUrl(String downloadUrl) {
        if (TextUtils.isEmpty(downloadUrl)) return false;
        return PATTERN_DOWNLOAD_URLS.matcher(downloadUrl).lookingAt();
    }

    /**
     * @deprecated {@link #splitDownloadUrl(String)}
     */
    @Deprecated
    public static ArrayList<String> getDownloadUrlList(String string) {
        Matcher matcher = PATTERN_ONE_DOWNLOAD_URL.matcher(string);
        ArrayList<String> downloadUrlList = new ArrayList<>();
        while (matcher.find()) {
            downloadUrlList.add(matcher.group());
        }
        return downloadUrlList;
    }

    public static ArrayList<String> splitDownloadUrl(String string) {
        // Lines are not checked for a scheme here. Each line has all whitespace stripped and empty
        // lines are dropped, e.g. "a b\n\n c" gives ["ab", "c"].
        String[] split = string.split("\n");
        ArrayList<String> downloadUrlList = new ArrayList<>();
        for (String str : split) {
            String replace = replaceBlank(str);
            if (!TextUtils.isEmpty(replace)) {
                downloadUrlList.add(replace);
            }
        }
        return downloadUrlList;
    }

    public static boolean isAllDownloadUrl(List<String> downloadUrlList) {
        // A null or empty list counts as not all links; otherwise the loop stops at the first
        // entry that isDownloadUrl rejects.
        if (downloadUrlList == null || downloadUrlList.size() == 0) {
            return false;
        } else {
            for (String downloadUrl : downloadUrlList) {
                if (!isDownloadUrl(downloadUrl)) {
                    return false;
                }
            }
            return true;
        }
    }

    public static String replaceBlank(String str) {
        // Null input gives an empty string rather than null.
        String dest = "";
        if (str != null) {
            Matcher m = PATTERN_BLACK.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    /**
     * 校验是否全部为中文
     *
     * @param string 字符串
     * @return 是否匹配
     */
    public static boolean isChinese(String string) {
        if (null == string) return false;
        // The pattern is anchored at both ends, so find succeeds only when every character lies in
        // U+4E00–U+9FA5; an empty string fails.
        Matcher matcher = PATTERN_CHINESE.matcher(string);
        return matcher.find();
    }

    /**
     * 校验是否存在字母
     *
     * @param string 字符串
     * @return 是否匹配
     */
    public static boolean isLetter(String string) {
        // ASCII letters only; true if any one occurs anywhere in the string.
        Matcher matcher = Patter_Letter.matcher(string);
        return matcher.find();
    }

    /**
     * 校验是否存在数字
     *
     * @param string 字符串
     * @return 是否匹配
     */
    public static boolean isNumber(String string) {
        // ASCII digits only; true if any one occurs anywhere in the string.
        Matcher matcher = PATTER_NUMBER.matcher(string);
        return matcher.find();
    }


    /**
     * 校验文件名是否含有非法字符
     *
     * @param string 字符串
     * @return 是否匹配
     */
    public static boolean isReName(String string) {
        if (null == string) return false;
        // True when the name holds any of / : * ? " \ < > |.
        Matcher matcher = PATTERN_FILE_NAME.matcher(string);
        return matcher.find();
    }

    /**
     * 密码强度验证
     *
     * @param password 输入的字符串
     * @return 强度等级
     */
    public static String passwordStrong(String password) {
        // Checks run in order and the first match wins; the empty string matches \d* and is rated
        // weak. Java's \w covers only ASCII letters, digits and underscore, so Chinese characters
        // count as symbols here: "中文" is weak through the all-symbol test. password must not be
        // null.
        if (password.matches("\\d*")) {//检查是否全是数字
            return "弱";
        }
        if (password.matches("[a-zA-Z]+")) {//检查是否全是字母
            return "弱";
        }
        if (password.matches("\\W+$")) {//检查是否全是符号
            return "弱";
        }
        // Reached only when at least one digit or mixed content is present; e.g. "ab!" (letters
        // and a symbol, no digit) is medium.
        if (password.matches("\\D*")) {//检查是否不含数字
            return "中";
        }
        if (password.matches("[\\d\\W]*")) {//检查是否数字，符号组合
            return "中";
        }
        if (password.matches("\\w*")) {//检查是否字母，数字组合
            return "中";
        }
        // Only text holding a digit, a letter or underscore, and a symbol gets here, e.g. "ab1!"
        // is strong while "ab12" stopped at the previous test as medium.
        if (password.matches("[\\w\\W]*")) {//检查是否字母，数字，符号组合
            return "强";
        }

        return password;
    }

}
