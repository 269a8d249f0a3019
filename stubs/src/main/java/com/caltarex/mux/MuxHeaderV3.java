// Stand-in for the mux library's MuxHeaderV3 (an outside library that no registry serves); taken
// wherever a MuxHeaderV0 is.
package com.caltarex.mux;

public class MuxHeaderV3 extends MuxHeaderV0 {
}
