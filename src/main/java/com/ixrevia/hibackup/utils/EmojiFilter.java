/*
 * Strips emoji from text as it is entered by rebuilding the changed span one code point at a time
 * and keeping only those isEmoji rejects.
 */
package com.ixrevia.hibackup.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops emoji (pictographs, symbols, flags, variation selectors and joiners) from typed or pasted text.
 */
public class EmojiFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Built and returned only when something was dropped. The result is a plain String, so any
        // spans on the source are lost.
        StringBuilder kept = new StringBuilder();
        boolean removed = false;
        for (int i = start; i < end; ) {
            // Reading whole code points keeps surrogate pairs together: U+1F600 takes two chars,
            // so i advances by 2 and both chars are dropped as one.
            int cp = Character.codePointAt(source, i);
            i += Character.charCount(cp);
            if (isEmoji(cp)) {
                removed = true;
            } else {
                kept.appendCodePoint(cp);
            }
        }
        // null keeps the source unchanged.
        return removed ? kept.toString() : null;
    }

    private static boolean isEmoji(int cp) {
        return cp >= 0x1F000 && cp <= 0x1FAFF
                || cp >= 0x2600 && cp <= 0x27BF
                || cp >= 0x2300 && cp <= 0x23FF
                || cp >= 0x2B00 && cp <= 0x2BFF
                || cp >= 0xFE00 && cp <= 0xFE0F
                || cp >= 0xE0020 && cp <= 0xE007F
                || cp == 0x200D || cp == 0x20E3 || cp == 0x3030 || cp == 0x303D;
    }
}
