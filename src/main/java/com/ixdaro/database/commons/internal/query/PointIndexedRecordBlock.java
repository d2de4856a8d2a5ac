package com.ixdaro.database.commons.internal.query;

import com.selsaren.chunk.IArray;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.Types;
import com.selsaren.store.impl.ChunkSetRecordBlock;
import com.selsaren.store.record.IRecordFormat;

import java.util.Map;

/**
 * Block of records whose first fields are the dictionarized coordinates of a point, followed by the fields the
 * measures aggregate.
 */
public class PointIndexedRecordBlock extends ChunkSetRecordBlock {

	/** The number of coordinate fields, at the start of the records. */
	private final int pointLength;

	/** The dictionaries of the measure fields, by alias. */
	private final Map<String, IDictionary<Object>> measureDictionaries;

	/** The alias of each measure field in the records, by field expression. */
	private final Map<String, String> measureFieldExpressionToAliasMap;

	/**
	 * Constructor.
	 *
	 * @param recordFormat                     the format of the records
	 * @param pointLength                      the number of coordinate fields, at the start of the records
	 * @param measureDictionaries              the dictionaries of the measure fields, by alias
	 * @param measureFieldExpressionToAliasMap the alias of each measure field in the records, by field expression
	 * @param capacity                         the number of records of the block
	 */
	public PointIndexedRecordBlock(
			final IRecordFormat recordFormat,
			final int pointLength,
			final Map<String, IDictionary<Object>> measureDictionaries,
			final Map<String, String> measureFieldExpressionToAliasMap,
			final int capacity) {
		super(recordFormat, capacity);
		this.pointLength = pointLength;
		this.measureDictionaries = measureDictionaries;
		this.measureFieldExpressionToAliasMap = measureFieldExpressionToAliasMap;
	}

	/**
	 * Copies the coordinates of the point of a record.
	 *
	 * @param row   the record
	 * @param point receives the coordinates
	 */
	public void transferPoint(final int row, final int[] point) {
		// point needs at least pointLength entries. The coordinates are read as ints because they
		// are dictionarized. With pointLength 2, columns 0 and 1 fill point[0] and point[1].
		for (int c = 0; c < this.pointLength; c++) {
			point[c] = this.getColumn(c).readInt(row);
		}
	}

	/**
	 * @param fieldExpression the expression of a field aggregated by a measure
	 * @return the column of the values of this field, or null if the records don't hold it
	 */
	public IArray getColumnForMeasureField(final String fieldExpression) {
		// An expression without an alias is not held by these records.
		final String alias = this.measureFieldExpressionToAliasMap.get(fieldExpression);
		if (alias == null) {
			return null;
		}
		// A negative index means the alias is not a field of this record format.
		final int fieldIndex = this.getRecordFormat().getFieldIndex(alias);
		if (fieldIndex < 0) {
			return null;
		}
		// Such a column holds dictionary positions rather than values, and aggregating positions
		// would give meaningless results. That is why it is refused, not returned.
		if (Types.isDictionary(this.getRecordFormat().getType(fieldIndex))
				&& this.measureDictionaries.containsKey(alias)) {
			throw new UnsupportedOperationException(
					"The measure field " + fieldExpression + " is read dictionarized and cannot be aggregated");
		}
		return this.getColumn(fieldIndex);
	}
}
