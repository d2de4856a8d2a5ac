package com.ixdaro.database.transactsql.internal;

import com.ixdaro.database.commons.api.settings.IDirectQueryBaseSettings;
import com.ixdaro.database.commons.api.settings.IDirectQueryEmulatedVectorSettings;

/**
 * Interface for TransactSql Direct Query Settings
 *
 */
public interface ITransactSqlDirectQuerySettings
		extends
		IDirectQueryBaseSettings,
		IDirectQueryEmulatedVectorSettings {
	// extends required interfaces to be enforced by plugins' settings
}
