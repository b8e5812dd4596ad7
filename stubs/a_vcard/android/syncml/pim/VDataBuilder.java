// Stand-in for the a_vcard vCard library's VDataBuilder: collects one VNode per parsed vCard.
package a_vcard.android.syncml.pim;

import java.util.ArrayList;
import java.util.List;

public class VDataBuilder {
    public List<VNode> vNodeList = new ArrayList<>();
}
