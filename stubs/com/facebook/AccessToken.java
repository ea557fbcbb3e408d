// Stands in for the Facebook SDK (AccessToken, by the names the app calls): tokens of the stand-in sign-in.
package com.facebook;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class AccessToken {

	private static AccessToken current;

	/**
	 * Unlike the SDK's server-issued tokens, this is a random UUID, expiring sixty days after
	 * creation.
	 */
	private final String token = UUID.randomUUID().toString();
	private final Date expires = new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000);
	private final Set<String> permissions;

	public AccessToken(Collection<String> permissions) {
		this.permissions = new HashSet<String>(permissions);
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken token) {
		current = token;
	}

	public String getToken() {
		return token;
	}

	public Date getExpires() {
		return expires;
	}

	public Set<String> getPermissions() {
		return permissions;
	}

	public boolean isExpired() {
		return new Date().after(expires);
	}
}
