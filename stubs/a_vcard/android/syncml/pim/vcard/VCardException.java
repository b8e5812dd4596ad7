// Stand-in for the a_vcard vCard library's VCardException.
package a_vcard.android.syncml.pim.vcard;

public class VCardException extends Exception {
    public VCardException(String message) {
        super(message);
    }
}
