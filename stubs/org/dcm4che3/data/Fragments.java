// Stand-in replacement of dcm4che's Fragments: only the members this project calls.
package org.dcm4che3.data;

import java.util.ArrayList;

/** Encapsulated pixel data: item 0 is the Basic Offset Table, then byte[] fragments. */
public class Fragments extends ArrayList<Object> {
	private static final long serialVersionUID = 1L;

	/**
	 * Keeps no VR or byte order, unlike the library's Fragments.
	 */
	Fragments(int initialCapacity) {
		super(initialCapacity);
	}
}
