/*
 * Classifies the user's first preferred locale as simplified Chinese, traditional Chinese or
 * English by substring tests on its language tag, and folds the result into a numeric code.
 */
package com.ixrevia.hibackup.utils;

import android.os.LocaleList;

import java.util.Locale;

public class RegionUtil {

    private RegionUtil() {
    }

    public static boolean isChineseMainLand() {
        // Substring match, so a tag such as "zh-Hans-HK" also counts as simplified.
        Locale locale = LocaleList.getDefault().get(0);
        // zh-Hans-CN
        return locale.toLanguageTag().contains("zh-Hans")
                || locale.toLanguageTag().contains("zh-CHS")
                || locale.toLanguageTag().contains("zh-CN");
    }

    public static boolean isTraditionalChinese() {
        Locale locale = LocaleList.getDefault().get(0);
        // zh-Hant-TW
        return locale.toLanguageTag().contains("zh-Hant")
                || locale.toLanguageTag().contains("zh-CHT")
                || locale.toLanguageTag().contains("zh-TW");
    }

    public static boolean isEnglishEnvironment() {
        // Compares only the language subtag with "en", so en-US and en-GB both qualify.
        return LocaleList.getDefault().get(0).getLanguage().equals(Locale.ENGLISH.toString());
    }

    /**
     * @return 1 简体; 2 英文; 3 繁体
     */
    public static int getCurrentLanguageEnvironment() {
        // Simplified is tested first, so a tag matching both sets gives 1; any non-Chinese locale,
        // e.g. French, falls to 2 without consulting isEnglishEnvironment.
        if (isChineseMainLand()) {
            return 1;
        } else {
            if (isTraditionalChinese()) {
                return 3;
            } else {
                return 2;
            }
        }
    }
}
