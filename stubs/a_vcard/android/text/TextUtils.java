// Stand-in for the a_vcard vCard library's TextUtils (a_vcard.android.text).
package a_vcard.android.text;

public class TextUtils {
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
