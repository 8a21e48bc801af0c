package elbelor.mod;

import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in user as the host viewer hands it on.
 */
public class UserModel {
	private String sessionId;
	private String id;
	private String pw;
	private String role;
	private String name;
	private String group;
	private List<String> dns;
	private int pwExpiration;

	public UserModel(String sessionId, String id, String pw, String role, String name, String group, List<String> dns, int pwExpiration) {
		this.sessionId = sessionId;
		this.id = id;
		this.pw = pw;
		this.role = role;
		this.name = name;
		this.group = group;
		// The list is kept as passed, not copied, so later changes by the caller show up here.
		this.dns = dns;
		this.pwExpiration = pwExpiration;
	}

	/** Comma separated archive DNs to a list; null gives an empty list. */
	public static List<String> str2dns(String archiveDNs) {
		List<String> res = new ArrayList<>();
		if (archiveDNs == null) return res;
		// Blank pieces are dropped and the rest trimmed, so " a, ,b " gives [a, b].
		for (String s : archiveDNs.split(","))
			if (!s.isBlank()) res.add(s.trim());
		return res;
	}

	public String getId() {
		return id;
	}
}
