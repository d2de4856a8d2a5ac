/*
 * Computes one named column's value from a context that gets and sets column values by name.
 */
package com.selsaren.msg;

public interface IColumnCalculator<ContextT> {

  String getColumnName();

  Object compute(final IColumnCalculationContext<ContextT> context);

  interface IColumnCalculationContext<ContextT> {
     Object getValue(String columnName);

     void setValue(String columnName, Object value);

     ContextT getContext();

  }

}
