/*
 * Immutable statistics for one partition, with package-private fields and Lombok-generated public
 * getters.
 */
package com.ixdaro.database.api.query;

import lombok.Value;
import lombok.experimental.PackagePrivate;

@Value
public class PartitionStatistics {

	@PackagePrivate
	long partitionId;
	@PackagePrivate
	long size;
	@PackagePrivate
	long maxRowId;

}
