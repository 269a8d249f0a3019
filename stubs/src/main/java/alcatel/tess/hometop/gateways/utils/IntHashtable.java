// Stand-in for the gateways' IntHashtable (an outside library that no registry serves): a Hashtable
// keyed by int.
package alcatel.tess.hometop.gateways.utils;

import java.util.Hashtable;

public class IntHashtable extends Hashtable<Integer, Object> {
}
