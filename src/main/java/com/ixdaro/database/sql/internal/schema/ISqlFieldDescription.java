package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.syvirel.fwk.IClone;

import java.util.List;
import java.util.function.Predicate;

/**
 * Description of a SQL field internally in the SQL connector from the database schema description given by the user. This information is used to create the
 * external database schema.
 *
 * <p>
 * Any field of a table defined with the SQL connector MUST be implementing this interface.
 *
 */
public interface ISqlFieldDescription extends IDataTableField, IClone<ISqlFieldDescription> {

	/**
	 * True only for unnested-vector fields; single and multi-column fields both return false.
	 */
	Predicate<ISqlFieldDescription> IS_UNNESTED_VECTOR_COLUMN = f -> ISqlFieldDescriptionVisitor
			.switchOnType(f, simpleField -> false, multiColumnVector -> false, unnestedVector -> true);

	/**
	 * Returns the columns with which this field can be referenced, and their data types.
	 *
	 * @return external columns
	 */
	List<IExternalColumn> getExternalColumns();

	/**
	 * Returns the {@link IApplicationDictionaryProvider.IDomainDictionaryKey} to use for this field.
	 *
	 * @return the dictionary key, which may be null
	 */
	IApplicationDictionaryProvider.IDomainDictionaryKey getDictionaryKey();

	/**
	 * Returns the {@link IResponseReaderCreator}.
	 *
	 * @return the custom reader creator
	 */
	IResponseReaderCreator<?> getCustomReaderCreator();

	<R> R accept(ISqlFieldDescriptionVisitor<R> visitor);

}
