// Stand-in for the a_vcard vCard library's VNode: one parsed vCard, held as an ez-vcard VCard.
package a_vcard.android.syncml.pim;

import ezvcard.VCard;

public class VNode {
    public final VCard vcard;

    public VNode(VCard vcard) {
        this.vcard = vcard;
    }
}
