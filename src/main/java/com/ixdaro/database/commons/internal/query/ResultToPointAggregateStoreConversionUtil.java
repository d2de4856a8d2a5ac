/*
 * Builds the empty result container for an aggregate query from a resolved result model. An
 * aggregate store holds one column per aggregated element, using the requested chunk size. A
 * fixed-length integer array dictionary, with one slot per selection field, holds the point
 * coordinates. Both go, with a tracker taken from the supplier, into a PointAggregateStore. That
 * store is wrapped in an AggregateQueryResult together with the aggregated elements, a per-alias
 * dictionary map and a coordinates format listing aliases and types in selection order. A small
 * reader also adapts a plain int array to the chunk reader interface.
 */
package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.commons.internal.query.resolution.IResolvedAggregatedElement;
import com.ixdaro.database.commons.internal.query.resolution.IResolvedSelectionField;
import com.ixdaro.database.commons.internal.query.resolution.IResultModel;
import com.ixdaro.database.internal.query.CoordinatesFormat;
import com.ixdaro.database.internal.query.ICoordinatesFormat;
import com.ixdaro.database.internal.query.PointAggregateStore;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.dic.impl.IntegerArrayDictionaryWithHash;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.selsaren.pivot.agg.impl.AggregateStore;
import com.selsaren.vector.impl.Vectors;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class ResultToPointAggregateStoreConversionUtil {

  private ResultToPointAggregateStoreConversionUtil() {}

  /**
   * The tracker supplier is called once per call, so each result gets its own tracker instance.
   */
  public static AggregateQueryResult createNewAggregateQueryResult(
      IResultModel<? extends IResolvedSelectionField, ? extends IResolvedAggregatedElement>
          resultModel,
      int resultChunkSize,
      Supplier<? extends IRetrievalResultTracker> trackerSupplier) {

    // The aggregated elements are unwrapped in model order, and this same list goes to both the
    // store and the result, so their column order agrees.
    final List<? extends IAggregatedElement> aggregatedElements =
        resultModel.getAggregatedElements().stream()
            .map(IResolvedAggregatedElement::getAggregatedElement)
            .collect(Collectors.toUnmodifiableList());
    final IAggregateStore aggregateStore =
        new AggregateStore(aggregatedElements, resultChunkSize, true, Vectors.DEFAULT_BLOCK_SIZE);

    final List<? extends IResolvedSelectionField> selectionFields =
        resultModel.getSelectionFields();
    final int selectionSize = selectionFields.size();
    // Each point key holds one int per selection field, in the same order as the coordinates
    // format; for example, two selection fields give two-int points.
    final IFixedLengthIntegerArrayDictionary pointList =
        new IntegerArrayDictionaryWithHash(selectionSize);

    // toUnmodifiableMap throws IllegalStateException on a duplicate alias and NullPointerException
    // if an alias or a dictionary is null.
    final Map<String, IDictionary<Object>> dictionaries = selectionFieldsToDictionaries(selectionFields);
    final ICoordinatesFormat coordinatesFormat = selectionFieldsToCoordinatesFormat(selectionFields);

    return new AggregateQueryResult(
        new PointAggregateStore(pointList, aggregateStore, trackerSupplier.get()),
        aggregatedElements,
        dictionaries,
        coordinatesFormat);
  }


  private static Map<String, IDictionary<Object>> selectionFieldsToDictionaries(List<? extends IResolvedSelectionField> selectionFields) {
    return selectionFields.stream()
        .collect(Collectors.toUnmodifiableMap(IResolvedSelectionField::getFieldAlias, IResolvedSelectionField::getDictionary));
  }

  private static ICoordinatesFormat selectionFieldsToCoordinatesFormat(List<? extends IResolvedSelectionField> selectionFields) {
    // Both lists are streamed from the same list in the same order, so the name and the type at
    // index i describe the same field.
    return new CoordinatesFormat(
        selectionFields.stream().map(IResolvedSelectionField::getFieldAlias).collect(Collectors.toUnmodifiableList()),
        selectionFields.stream().map(IResolvedSelectionField::getType).collect(Collectors.toUnmodifiableList())
    );
  }

  @SuppressFBWarnings(
      value = "EI_EXPOSE_REP2",
      justification = "Array is exposed on purpose.")
  public static class IntArrayReader implements IArrayReader {

    private final int[] values;

    public IntArrayReader(int[] values) {
      this.values = values;
    }

    @Override
    public boolean isNull(int position) {
      return false;
    }

    @Override
    public int readInt(int position) {
      return values[position];
    }

    @Override
    public Object read(int position) {
      // Returns the value from readInt boxed as an Integer.
      return readInt(position);
    }
  }
}
