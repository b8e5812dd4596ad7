// Stand-in for the a_vcard vCard library's VCardComposer, writing with ez-vcard.
package a_vcard.android.syncml.pim.vcard;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Email;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

public class VCardComposer {
    /** One vCard (2.1 for version 1, else 3.0) with FN/N from the name, a TEL per phone and an EMAIL per e-mail method. */
    public String createVCard(ContactStruct struct, int vcardversion) throws VCardException {
        // The library rejects a contact with no name by throwing VCardException; this stub has no
        // such check.
        VCard vcard = new VCard();
        vcard.setFormattedName(struct.name);
        StructuredName n = new StructuredName();
        n.setFamily(struct.name);
        vcard.setStructuredName(n);
        if (struct.phoneList != null) {
            for (ContactStruct.PhoneData phone : struct.phoneList) {
                Telephone tel = new Telephone(phone.data);
                for (String t : ContactStruct.typeNames(ContactStruct.PHONE_TYPES, phone.type)) {
                    tel.getTypes().add(TelephoneType.get(t));
                }
                vcard.addTelephoneNumber(tel);
            }
        }
        if (struct.contactmethodList != null) {
            for (ContactStruct.ContactMethod method : struct.contactmethodList) {
                if (method.kind != ContactStruct.KIND_EMAIL) {
                    continue;
                }
                Email email = new Email(method.data);
                for (String t : ContactStruct.typeNames(ContactStruct.EMAIL_TYPES, method.type)) {
                    email.getTypes().add(EmailType.get(t));
                }
                vcard.addEmail(email);
            }
        }
        VCardVersion version = vcardversion == 1 ? VCardVersion.V2_1 : VCardVersion.V3_0;
        return Ezvcard.write(vcard).version(version).prodId(false).go();
    }
}
