/*
 * Checks the static Licensing state when no licence is installed: the check fails, no binary
 * licence exists and the status says so. A reset, or a reload of a missing file, refuses again and
 * leaves the licence system property unchanged.
 */
package com.ixdaro.lic.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.ixdaro.properties.impl.IxdaRoProperty;

/** The licence check refuses without a licence. */
public class LicensingTest {

	@Test
	public void licenceCheckRefusesWithoutALicence() {
		assertFalse(Licensing.checkLicense());
		assertNull(Licensing.getBinaryLicense());
		assertTrue(Licensing.getLicense().getLicenseStatus().contains("No license available"),
				Licensing.getLicense().getLicenseStatus());

		// Resetting loads again, and refuses again.
		Licensing.reset();
		assertFalse(Licensing.checkLicense());
	}

	@Test
	public void reloadingAnotherLicenceIsRefusedAndLeavesNoSetting() {
		final String key = IxdaRoProperty.LICENSE_SYSTEM_PROPERTY.getKey();
		final String before = System.getProperty(key);
		// The path names no existing file, so the reload reports it as not valid.
		final String message = Licensing.reload("/nonexistent/licence.lic");
		assertTrue(message.contains("is not valid"), message);
		// The property holds the same value as before, including null.
		assertTrue(before == null ? System.getProperty(key) == null : before.equals(System.getProperty(key)));
		assertFalse(Licensing.checkLicense());
	}
}
