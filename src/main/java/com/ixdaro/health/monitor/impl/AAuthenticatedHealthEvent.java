package com.ixdaro.health.monitor.impl;

import com.syvirel.fwk.Registry;
import com.syvirel.fwk.security.ISecurityDetails;
import com.syvirel.fwk.security.ISecurityFacade;

import java.util.Collections;
import java.util.Set;

/**
 * Abstract extension of {@link AHealthEvent} for health events that happen in the context of an
 * authenticated action (i.e. actually called by a user, as opposed to a back end scheduled process
 * for instance). This extension will extract the current user name and roles from the
 * context/thread.
 */
public abstract class AAuthenticatedHealthEvent extends AHealthEvent {
  /** Security facade to get the data on the current security context (user and roles). */
  protected static final ISecurityFacade SECURITY_FACADE =
      Registry.create(ISecurityFacade.class);

  /**
   * Captured once at construction, on the creating thread, since the security context belongs to
   * that thread.
   */
  protected final String userName;

  protected final Set<String> roles;

  /**
   * Creates a new event by extracting the user name and roles from the current security context (in
   * {@link #SECURITY_FACADE}).
   */
  protected AAuthenticatedHealthEvent() {
    // A null snapshot means no security context; placeholders keep both fields non-null for
    // loggers.
    final ISecurityDetails securityDetails = SECURITY_FACADE.snapshotSecurityDetails();
    if (securityDetails != null) {
      this.userName = securityDetails.getUserName();
      this.roles = securityDetails.getGrantedAuthorities();
    } else {
      // This placeholder stands for a missing context and is not a real user name.
      this.userName = "NO_USER";
      this.roles = Collections.emptySet();
    }
  }

  /** @return logged user name. */
  public String getUserName() {
    return this.userName;
  }

  /** @return logged user roles. */
  public Set<String> getRoles() {
    return this.roles;
  }
}
