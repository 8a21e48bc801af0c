// Stand-in replacement of dcm4che's Keyword: only the members this project calls.
package org.dcm4che3.data;

public final class Keyword {
	/** keyword of a tag, "" when unknown or private (never null) */
	public static String valueOf(int tag) {
		// Only tags in the stub's short table get a keyword.
		return ElementDictionary.keywordOf(tag, null);
	}

	private Keyword() {}
}
