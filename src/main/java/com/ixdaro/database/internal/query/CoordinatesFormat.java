package com.ixdaro.database.internal.query;

import com.ixdaro.type.IFieldType;
import com.selsaren.store.Types;
import com.selsaren.store.record.impl.RecordFormat;

import java.util.List;

/**
 * Plain record format of the coordinates of the points of an aggregate query result.
 */
public class CoordinatesFormat extends RecordFormat implements ICoordinatesFormat {

	/**
	 * Changing this makes instances serialized with the current value fail to deserialize.
	 */
	private static final long serialVersionUID = 60000L;

	/**
	 * Constructor.
	 *
	 * @param fieldNames the aliases of the coordinate fields
	 * @param fieldTypes the types of the coordinate fields, in the same order
	 */
	public CoordinatesFormat(final List<String> fieldNames, final List<IFieldType> fieldTypes) {
		// The two lists must have the same size and order. Types are undictionarized so the
		// coordinates are held as plain values, even for dictionarized field types.
		super(
				fieldNames.toArray(new String[0]),
				fieldTypes.stream().map(IFieldType::getDefaultValue).toArray(Object[]::new),
				fieldTypes.stream().map(IFieldType::getDataClass).toArray(Class[]::new),
				fieldTypes.stream().mapToInt(IFieldType::getDataType).map(Types::undictionarize).toArray());
	}
}
