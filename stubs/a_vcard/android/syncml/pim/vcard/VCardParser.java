// Stand-in for the a_vcard vCard library's VCardParser, parsing with ez-vcard.
package a_vcard.android.syncml.pim.vcard;

import java.io.IOException;
import java.util.List;

import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;
import ezvcard.Ezvcard;
import ezvcard.VCard;

public class VCardParser {

    /**
     * Adds one VNode per vCard in vcardStr to builder. The text is already decoded, so encoding
     * is not used. Returns false when a non-blank text holds no vCard.
     */
    public boolean parse(String vcardStr, String encoding, VDataBuilder builder)
            throws VCardException, IOException {
        List<VCard> cards = Ezvcard.parse(vcardStr).all();
        for (VCard card : cards) {
            builder.vNodeList.add(new VNode(card));
        }
        return !cards.isEmpty() || vcardStr.trim().isEmpty();
    }
}
