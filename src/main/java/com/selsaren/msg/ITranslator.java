/*
 * Converts input to output with settable column calculators and name-to-index column mapping.
 */
package com.selsaren.msg;

import java.util.List;
import java.util.Map;

public interface ITranslator<I, O, CalcT> {

	O translate(I input);

	void setColumnCalculators(List<IColumnCalculator<CalcT>> calculators);

	Map<String, Integer> getColumnIndexes();
	
}
