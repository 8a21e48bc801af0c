// Stand-in replacement of dcm4che's PaletteColorModel: only the members this project calls.
package org.dcm4che3.image;

import java.awt.image.IndexColorModel;

/** Color model of PALETTE COLOR images: a full 2^bits entry RGB lookup table. */
public class PaletteColorModel extends IndexColorModel {
	public PaletteColorModel(int bits, byte[] r, byte[] g, byte[] b) {
		super(bits, r.length, r, g, b);
	}
}
