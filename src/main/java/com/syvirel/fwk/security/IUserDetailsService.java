package com.syvirel.fwk.security;

/**
 * An interface for entities that can load user information from a custom back-end
 *
 *
 */
public interface IUserDetailsService {
	
	/**
	 * Loads user details by its username or id
	 * @param userName the user name
	 * @return loaded user details
	 */
	public ISecurityDetails loadByUserName(final String userName);
}
