/*
 * Folds a range of source rows into a point-indexed aggregate store. Each row's point is mapped
 * into the store's point dictionary, and each row is queued as a (row, projection row) pair. Rows
 * that created a new point go to the copy queue, and all others go to the aggregate queue. The
 * compiled binding then copies the new rows and aggregates the rest. The binding is built once in
 * the constructor by matching store columns to source columns. prevPoint carries over between
 * calls.
 */
package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.internal.query.PointAggregateStore;
import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IGenericAggregation;
import com.selsaren.chunk.IArray;
import com.selsaren.dic.IWritableIntegerArrayDictionary;
import com.selsaren.index.impl.Bits;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.IAggregateStoreBinding;
import com.selsaren.pivot.agg.impl.AggregateStoreBindingCompiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JitPointAggregator {

  public static final int BLOCK_SIZE = 128;

  protected final PointIndexedRecordBlock records;
  protected final PointAggregateStore destination;
  protected final IAggregateStoreBinding binding;

  /**
   * Coordinates that define the aggregation range.
   */
  protected final int[] wildcards;

  /**
   * Each buffer holds BLOCK_SIZE interleaved pairs, so a single call must cover at most BLOCK_SIZE
   * rows, or an index goes past the array's end.
   */
  protected final int[] copyBuffer = new int[BLOCK_SIZE << 1];
  protected final int[] aggBuffer = new int[BLOCK_SIZE << 1];

  protected int[] currPoint;
  protected int[] prevPoint;

  public JitPointAggregator(
      PointIndexedRecordBlock records,
      PointAggregateStore destination,
      int[] rangeCoords) {
    this.records = records;
    this.destination = destination;
    this.wildcards = rangeCoords;

    final int pointLen = destination.getPoints().getPointLength();
    this.currPoint = new int[pointLen];

    this.binding = this.bindToSource(destination.getAggregates());
  }

  /**
   * The count column is bound with no source, and the timestamp column is left unbound. Every
   * other column's measure must name an aggregation and input fields found on the source, or the
   * constructor throws. A plain aggregation binds its one input column; other aggregations bind
   * all of their inputs.
   */
  protected IAggregateStoreBinding bindToSource(IAggregateStore destination) {

    final int columnCount = destination.getColumnCount();
    final int countColumnIdx = destination.getCountColumnIndex();
    final int timestampColumnIdx = destination
        .getColumnIndex("update.TIMESTAMP");

    final List<IAggregationBinding> columnBindings = new ArrayList<>(columnCount);
    for (int c = 0; c < columnCount; c++) {
      if (c == countColumnIdx) {
        columnBindings.add(destination.bindSource(null, c));
        continue;
      }
      if (c == timestampColumnIdx) {
        //Timestamps are ignored
        continue;
      }

      final String measureName = destination.getColumnNames().get(c);
      if (measureName == null) {
        throw new IllegalStateException("The provided aggregate store column index" + c + " has no corresponding measure.");
      }

      final IGenericAggregation agg = destination
          .getColumnNamesAndAggregations()
          .get(measureName);

      final String[] fieldNames = destination.getColumnInputFieldNames(c);

      final IArray[] columnArray = new IArray[fieldNames.length];
      for (int i = 0; i < fieldNames.length; i++) {
        columnArray[i] = records.getColumnForMeasureField(fieldNames[i]);
        if (columnArray[i] == null) {
          throw new IllegalArgumentException(
              "Cannot bind the aggregate store to its source. A column is missing on the source side: "
                  + fieldNames[i]);
        }
      }

      if (agg instanceof IAggregation) {
        assert columnArray.length == 1 : measureName;
        columnBindings.add(destination.bindSource(columnArray[0], c));
      } else {
        columnBindings.add(agg.bindSources(columnArray, destination.getColumn(c)));
      }
    }

    return AggregateStoreBindingCompiler
        .getBinding(destination, columnBindings.toArray(new IAggregationBinding[0]));
  }

  public void aggregateRows(int fromRow, int toRow) {

    final IWritableIntegerArrayDictionary pointIndex = destination.getPoints();

    int[] copyBuffer = this.copyBuffer;
    int copySize = 0;
    int[] aggBuffer = this.aggBuffer;
    int aggSize = 0;

    // Positions are assigned in order, so a position above this value means the point was just
    // added. On an empty dictionary this starts at -1, so position 0 counts as new.
    int maxProjectionID = pointIndex.size() - 1;

    for (int row = fromRow; row < toRow; row++) {
      records.transferPoint(row, currPoint);

      // Fast Simple case
      if (Arrays.equals(currPoint, prevPoint)) {
        // Pair k sits at indices 2k and 2k+1. The fast path reuses maxProjectionID because
        // prevPoint is only set when a point is added, and that point got this id.
        final int aggIdx = aggSize << 1;
        aggBuffer[aggIdx] = row;
        aggBuffer[aggIdx + 1] = maxProjectionID;
        aggSize++;
        continue;
      }

      final long posWithFlags = pointIndex.mapWithFlags(currPoint);
      final int projectionRow = Bits.unpack2(posWithFlags);

      if (projectionRow > maxProjectionID) {
        maxProjectionID = projectionRow;

        // If the flag is clear, the just-mapped array becomes prevPoint and a clone is used for
        // the next row. If it is set, the old prevPoint array is recycled as the scratch point
        // instead.
        if (!Bits.isSet(posWithFlags, 17179869184L)) {
          this.prevPoint = currPoint;
          currPoint = currPoint.clone();
        } else {
          final int[] buffer = this.prevPoint;
          this.prevPoint = currPoint;
          currPoint = buffer != null ? buffer : currPoint.clone();
        }

        final int copyIdx = copySize << 1;
        copyBuffer[copyIdx] = row;
        copyBuffer[copyIdx + 1] = maxProjectionID;
        copySize++;
        continue;
      }

      final int aggIdx = aggSize << 1;
      aggBuffer[aggIdx] = row;
      aggBuffer[aggIdx + 1] = projectionRow;
      aggSize++;
    }

    if (copySize > 0) {
      // Grows the store to include the new projection rows before copy writes them.
      destination.ensureCapacity(maxProjectionID + 1);
      // Copy must run before aggregate, because aggregate pairs can target a projection row first
      // written by the copy in this same call.
      binding.copy(copyBuffer, copySize);
    }

    if (aggSize > 0) {
      binding.aggregate(aggBuffer, aggSize);
    }
  }
}
