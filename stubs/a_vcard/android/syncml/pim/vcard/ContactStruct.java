// Stand-in for the a_vcard vCard library's ContactStruct: name, phones and e-mails of one contact, read from ez-vcard.
package a_vcard.android.syncml.pim.vcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import a_vcard.android.syncml.pim.VNode;
import ezvcard.VCard;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

public class ContactStruct {
    static final int KIND_EMAIL = 1;
    // vCard TYPE values, indexed by ContactsContract Phone.TYPE_* (0 custom ... 20 MMS)
    static final String[] PHONE_TYPES = {"", "home", "cell", "work", "work,fax", "home,fax", "pager",
            "voice", "x-callback", "car", "x-company-main", "isdn", "x-main", "fax", "x-radio",
            "x-telex", "x-tty-tdd", "work,cell", "work,pager", "x-assistant", "msg"};
    // indexed by Email.TYPE_* (0 custom, home, work, other, mobile)
    static final String[] EMAIL_TYPES = {"", "home", "work", "x-other", "cell"};
    private static final int PHONE_OTHER = 7;
    private static final int EMAIL_OTHER = 3;

    public String name;
    public List<PhoneData> phoneList;
    public List<ContactMethod> contactmethodList;

    public static class PhoneData {
        public int type;
        public String data;
    }

    public static class ContactMethod {
        public int kind;
        public int type;
        public String data;
    }

    // label and isPrimary are not kept: the callers pass null and true.
    public void addPhone(int type, String data, String label, boolean isPrimary) {
        if (phoneList == null) {
            phoneList = new ArrayList<>();
        }
        PhoneData phone = new PhoneData();
        phone.type = type;
        phone.data = data;
        phoneList.add(phone);
    }

    public void addContactmethod(int kind, int type, String data, String label, boolean isPrimary) {
        if (contactmethodList == null) {
            contactmethodList = new ArrayList<>();
        }
        ContactMethod method = new ContactMethod();
        method.kind = kind;
        method.type = type;
        method.data = data;
        contactmethodList.add(method);
    }

    /** Name from FN (else N as family then given), phones and e-mails (kind 1) with their types. */
    public static ContactStruct constructContactFromVNode(VNode node, int nameOrderType) {
        // nameOrderType is ignored here, while the library uses it to choose the order of the N
        // parts. The library also fills fields such as notes, title and organizations from the
        // card, which this stub does not have.
        VCard vcard = node.vcard;
        ContactStruct contact = new ContactStruct();
        FormattedName fn = vcard.getFormattedName();
        StructuredName n = vcard.getStructuredName();
        if (fn != null) {
            contact.name = fn.getValue();
        } else if (n != null) {
            String family = n.getFamily() == null ? "" : n.getFamily();
            String given = n.getGiven() == null ? "" : n.getGiven();
            contact.name = (family + " " + given).trim();
        }
        for (Telephone tel : vcard.getTelephoneNumbers()) {
            List<String> types = new ArrayList<>();
            for (TelephoneType t : tel.getTypes()) {
                types.add(t.getValue());
            }
            String number = tel.getText() != null ? tel.getText()
                    : tel.getUri() != null ? tel.getUri().getNumber() : null;
            contact.addPhone(typeInt(PHONE_TYPES, PHONE_OTHER, types), number, null, false);
        }
        for (Email email : vcard.getEmails()) {
            List<String> types = new ArrayList<>();
            for (EmailType t : email.getTypes()) {
                types.add(t.getValue());
            }
            contact.addContactmethod(KIND_EMAIL, typeInt(EMAIL_TYPES, EMAIL_OTHER, types), email.getValue(), null, false);
        }
        return contact;
    }

    static List<String> typeNames(String[] table, int type) {
        if (type <= 0 || type >= table.length) {
            return Collections.emptyList();
        }
        return Arrays.asList(table[type].split(","));
    }

    /** The table entry equal to the given TYPE values, else the largest one they contain, else other (0 for none). */
    static int typeInt(String[] table, int other, List<String> values) {
        Set<String> got = new HashSet<>();
        for (String v : values) {
            got.add(v.toLowerCase(Locale.ROOT));
        }
        got.remove("pref");
        got.remove("internet");
        if (got.isEmpty()) {
            return 0;
        }
        int best = other;
        int bestSize = 0;
        for (int i = 1; i < table.length; i++) {
            List<String> want = typeNames(table, i);
            if (want.size() > bestSize && got.containsAll(want)) {
                best = i;
                bestSize = want.size();
            }
        }
        return best;
    }
}
