package com.syvirel.fwk.security;

import com.ixdaro.fwk.IxdaRoSecurityException;

/**
 * Facade for IxdaRo security operations (authenticate, logout...) 
 * 
 * 
 */
public interface ISecurityFacade {
	
	/**
	 * @return a snapshot of used {@link ISecurityDetails}
	 * 
	 * @throws IxdaRoSecurityException in case of error
	 */
	public ISecurityDetails snapshotSecurityDetails() throws IxdaRoSecurityException;
	
	/**
	 * Sets user security details to the protocol's session
	 * (or to the current thread for thread-based protocols).
	 * 
	 * @param securityDetails non-null security details
	 * 
	 * @throws IxdaRoSecurityException in case of error
	 */
	public void setSecurityDetails(final ISecurityDetails securityDetails) throws IxdaRoSecurityException;
	
	/**
	 * Clears security details from the protocol's session
	 * (or from the current thread for thread-based protocols).
	 */
	public void clearSecurityDetails();
}
