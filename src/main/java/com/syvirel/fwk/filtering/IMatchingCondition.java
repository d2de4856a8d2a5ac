package com.syvirel.fwk.filtering;

import com.syvirel.fwk.types.IExtendedPluginValue;

/**
 * Matching condition.
 *
 */
public interface IMatchingCondition extends ICondition, IExtendedPluginValue {

	/** <code>EQUAL</code> implementation plugin <code>type</code> */
	String EQUAL = "EQUAL";

	/** <code>GREATER</code> implementation plugin <code>type</code> */
	String GREATER = "GREATER";

	/** <code>GREATEREQUAL</code> implementation plugin <code>type</code> */
	String GREATEREQUAL = "GREATEREQUAL";

	/** <code>LOWER</code> implementation plugin <code>type</code> */
	String LOWER = "LOWER";

    /** <code>LOWEREQUAL</code> implementation plugin key */
    String LOWEREQUAL = "LOWEREQUAL";

    /** <code>LIKE</code> implementation plugin key */
    String LIKE = "LIKE";

	/** <code>IN</code> implementation plugin <code>type</code> */
	String IN = "IN";

	/** <code>TOSTRINGEQUAL</code> implementation plugin <code>type</code> */
	String TOSTRINGEQUAL = "TOSTRINGEQUAL";

	/**
	 * @return the matching parameter object.
	 */
	Object getMatchingParameter();
}
