// Stand-in for the gateways' LongHashtable (an outside library that no registry serves): a
// Hashtable keyed by long.
package alcatel.tess.hometop.gateways.utils;

import java.util.Hashtable;

public class LongHashtable extends Hashtable<Long, Object> {
}
