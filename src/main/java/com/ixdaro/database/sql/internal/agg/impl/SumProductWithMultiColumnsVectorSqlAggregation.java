package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.commons.internal.agg.AggregationUdafUtil;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.schema.IExternalColumn;
import com.ixdaro.database.sql.internal.schema.IMultiColumnVectorFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.selsaren.chunk.IArrayReader;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * This class represents a sum product (scalars and a vector) with multiple columns as vector columns. It will create a sum product
 * per vector column and the resulting vector will be read with a reader built by
 * {@link SqlAggregationUtil#createMultiColumnVectorReader(List, IFieldType)}.
 */
@ToString(callSuper = true)
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
public class SumProductWithMultiColumnsVectorSqlAggregation extends ASqlAggregation {

	/**
	 * The {@link ISingleColumnFieldDescription scalar columns} to be used in the scalar part of the sum product
	 */
	List<ISingleColumnFieldDescription> scalarColumns;
	/**
	 * The {@link IMultiColumnVectorFieldDescription vector column} used in the computation. The columns are not aggregated, so they are multiplied one by one
	 * with the scalars.
	 */
	IMultiColumnVectorFieldDescription vectorColumn;
	/**
	 * The type of the resulting vector inner items. It is made nullable for an element when any of the scalar columns is
	 * nullable.
	 */
	IFieldType innerType;

	/**
	 * Constructor for the SumProductWithMultiColumnsVectorSqlAggregation class.
	 *
	 * @param scalarColumns The list of {@link ISingleColumnFieldDescription scalar columns} used to compute the sum product.
	 * @param vectorColumn The vector column used in the computation.
	 * @param outputType The type of the result, an array of double.
	 */
	public SumProductWithMultiColumnsVectorSqlAggregation(
			List<ISingleColumnFieldDescription> scalarColumns,
			IMultiColumnVectorFieldDescription vectorColumn,
			IFieldType outputType) {
		super(outputType);
		this.scalarColumns = scalarColumns;
		this.vectorColumn = vectorColumn;
		this.innerType = FieldType.resolveArrayInnerType(outputType);
	}

	@Override
	public List<SqlAggregationElement> getSqlAggregationElements(List<SqlQueryTableField> sqlFields) {

		// The input must hold every scalar field and every external column of the vector; fields
		// are then found by external column, not by position.
		AggregationUtil.ensureInputColumnCount(sqlFields, this.scalarColumns.size() + this.vectorColumn.getExternalColumns().size());

		List<SqlQueryTableField> scalarFields = this.scalarColumns.stream()
				.map(f -> f.getExternalColumn())
				.map(c -> getField(sqlFields, c))
				.collect(Collectors.toUnmodifiableList());

		List<SqlQueryTableField> vectorFields = this.vectorColumn.getExternalColumns()
				.stream()
				.map(c -> getField(sqlFields, c))
				.collect(Collectors.toUnmodifiableList());

		// For each vector column, there is a SqlAggregationElement given by one sum product

		return vectorFields
				.stream()
				.map(f -> getSqlForVectorElement(scalarFields, f))
				.collect(Collectors.toUnmodifiableList());

	}

	@Override
	public IArrayReader transformResultingColumn(List<IArrayReader> columns) {
		AggregationUtil.ensureResultingColumnCount(columns, this.vectorColumn.getExternalColumns().size());
		// The per-column results are first joined into one vector reader using the output type,
		// then adapted to the output type.
		var multiColumn = SqlAggregationUtil.createMultiColumnVectorReader(columns, this.outputType);
		return AggregationUdafUtil.createUdafReader(List.of(multiColumn), List.of(this.outputType));
	}

	private SqlAggregationElement getSqlForVectorElement(
			List<SqlQueryTableField> scalarFields,
			SqlQueryTableField vectorColumn
	) {
		List<SqlQueryTableField> allFields = new ArrayList<>(scalarFields);
		allFields.add(vectorColumn);
		// The element becomes nullable if any scalar is nullable, because the product can then be
		// NULL.
		var anyNullableScalar = scalarFields
				.stream()
				.anyMatch(field -> field.getTableColumn().getExternalColumn().isNullable());

		return new SqlAggregationElement(
				anyNullableScalar ? FieldType.setNullable(this.innerType) : this.innerType,
				allFields,
				SumProductOnScalarsSqlAggregation.SUM_PRODUCT_OPERATOR.toSqlExpressionProvider(allFields));
	}

	private SqlQueryTableField getField(
			List<SqlQueryTableField> allFields,
			IExternalColumn column) {
		// The first field whose external column matches is used; a missing column throws instead
		// of producing incomplete SQL.
		return allFields.stream()
				.filter(f -> f.getTableColumn().getExternalColumn().equals(column))
				.findFirst()
				.orElseThrow(() -> new IxdaRoRuntimeException(
						"No SQL column corresponding to " + column));
	}

}
