package com.selsaren.monitoring.statistic;

import java.util.Collection;

/**
 * Builds an {@link IMonitoringStatistic}.
 *
 * @param <C> the type of the child statistics
 * @param <A> the type of the attributes
 * @param <B> the type of this builder, returned by the {@code with*} methods
 */
public interface IMonitoringStatisticBuilder<C extends IMonitoringStatistic, A extends IStatisticAttribute, B extends IMonitoringStatisticBuilder<C, A, B>> {

	/**
	 * @return the statistic built from what this builder was given
	 */
	IMonitoringStatistic build();

	/**
	 * @param child a child statistic
	 * @return this builder
	 */
	B withChild(C child);

	/**
	 * @param children child statistics
	 * @return this builder
	 */
	@SuppressWarnings("unchecked")
	B withChildren(C... children);

	/**
	 * @param children child statistics
	 * @return this builder
	 */
	B withChildren(Collection<? extends C> children);

	/**
	 * @param fieldName the attribute name
	 * @param value the attribute value
	 * @return this builder
	 */
	B withAttribute(String fieldName, int value);

	/**
	 * @param fieldName the attribute name
	 * @param value the attribute value
	 * @return this builder
	 */
	B withAttribute(String fieldName, long value);

	/**
	 * @param fieldName the attribute name
	 * @param value the attribute value
	 * @return this builder
	 */
	B withAttribute(String fieldName, double value);

	/**
	 * @param fieldName the attribute name
	 * @param value the attribute value
	 * @return this builder
	 */
	B withAttribute(String fieldName, float value);

	/**
	 * @param fieldName the attribute name
	 * @param value the attribute value
	 * @return this builder
	 */
	B withAttribute(String fieldName, boolean value);

	/**
	 * @param fieldName the attribute name
	 * @param value the attribute value
	 * @return this builder
	 */
	B withAttribute(String fieldName, String value);

	/**
	 * @param fieldName the attribute name
	 * @param value the attribute values
	 * @return this builder
	 */
	B withAttribute(String fieldName, int... value);

	/**
	 * @param fieldName the attribute name
	 * @param value the attribute values
	 * @return this builder
	 */
	B withAttribute(String fieldName, long... value);

	/**
	 * @param fieldName the attribute name
	 * @param value the attribute values
	 * @return this builder
	 */
	B withAttribute(String fieldName, double... value);

	/**
	 * @param fieldName the attribute name
	 * @param value the attribute values
	 * @return this builder
	 */
	B withAttribute(String fieldName, float... value);

	/**
	 * @param fieldName the attribute name
	 * @param value the attribute values
	 * @return this builder
	 */
	B withAttribute(String fieldName, boolean... value);

	/**
	 * @param fieldName the attribute name
	 * @param value the attribute values
	 * @return this builder
	 */
	B withAttribute(String fieldName, String... value);

	/**
	 * @param fieldName the attribute name
	 * @param attribute the attribute
	 * @return this builder
	 */
	B withAttribute(String fieldName, A attribute);
}
