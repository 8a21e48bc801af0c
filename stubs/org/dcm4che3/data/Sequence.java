// Stand-in replacement of dcm4che's Sequence: only the members this project calls.
package org.dcm4che3.data;

import java.util.ArrayList;

/** Items of an SQ element; items are kept by reference and encoded when written. */
public class Sequence extends ArrayList<Attributes> {
	private static final long serialVersionUID = 1L;

	private final Attributes parent;

	Sequence(Attributes parent, int initialCapacity) {
		super(initialCapacity);
		this.parent = parent;
	}

	@Override
	public boolean add(Attributes item) {
		item.parent = parent; // nested items inherit the character set
		return super.add(item);
	}
}
