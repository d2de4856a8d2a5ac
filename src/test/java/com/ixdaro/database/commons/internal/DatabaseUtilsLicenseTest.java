/*
 * Checks that DatabaseUtils.checkDirectQueryLicense throws LicenseRuntimeException when no licence
 * is available, with a message telling the user to check the installation.
 */
package com.ixdaro.database.commons.internal;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.ixdaro.lic.impl.LicenseRuntimeException;

/** DirectQuery refuses to run without a licence. */
public class DatabaseUtilsLicenseTest {

	@Test
	public void directQueryIsRefusedWithoutALicence() {
		final LicenseRuntimeException refusal = assertThrows(LicenseRuntimeException.class, DatabaseUtils::checkDirectQueryLicense);
		// Passing the message as the failure text shows the actual wording when the expected
		// phrase is absent.
		assertTrue(refusal.getMessage().contains("Check that your license is correctly installed"), refusal.getMessage());
	}
}
