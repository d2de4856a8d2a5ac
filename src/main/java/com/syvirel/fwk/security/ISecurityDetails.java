package com.syvirel.fwk.security;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Interface of a set of security attributes that must
 * uniquely identify a user and its authorizations in
 * the micro-service.
 * An authentication/authorization framework must wrap
 * its principal object into an object implementing this
 * interface.
 *
 *
 */
public interface ISecurityDetails extends Serializable {

	/**
	 * @return the user name, as in a login pair (Login/Password)
	 */
	public String getUserName();

	/**
	 * @return true if the user is flagged as anonymous, usually because access was provided without authentication
	 */
	public boolean isAnonymous();

	/**
	 * @return the user authorizations (roles, permissions ...). Could also contain the user name.
	 */
	public Set<String> getGrantedAuthorities();

	/**
	 * @return a set containing the user name and the granted authorities for convenience.
	 */
	public default Set<String> getUserNameAndGrantedAuthorities() {
		// A new mutable set is built on each call. Duplicates collapse, so a user name that is
		// also listed among the authorities appears once.
		final Set<String> userNameAndGrantedAuthorities = new HashSet<>();
		final String userName = getUserName();
		// A null user name or a null authority set is skipped. When both are null, the result is
		// an empty set rather than null.
		if (null != userName) {
			userNameAndGrantedAuthorities.add(userName);
		}
		final Set<String> grantedAuthorities = getGrantedAuthorities();
		if (null != grantedAuthorities) {
			userNameAndGrantedAuthorities.addAll(grantedAuthorities);
		}
		return userNameAndGrantedAuthorities;
	}
}
