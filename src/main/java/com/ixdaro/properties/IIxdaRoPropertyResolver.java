package com.ixdaro.properties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Interface to implement in order to add a new source for property retrieval.
 */
public interface IIxdaRoPropertyResolver {

	/**
	 * Retrieve the value of a property.
	 *
	 * @param key The key of the property.
	 * @return The value associated with the property or <code>null</code> if the property is not
	 * defined.
	 */
	Object fetch(IIxdaRoProperty key);

	/**
	 * Retrieve values for the given properties.
	 *
	 * @param <P> The type of the property
	 * @param props The properties that must be retrieved
	 * @return A map from found property to its value based on the given {@code props} list.
	 */
	default <P extends IIxdaRoProperty> Map<P, Object> fetch(final List<P> props) {
		// A null list fails at once instead of when iterating.
		Objects.requireNonNull(props, "props");
		final Map<P, Object> map = new HashMap<>(props.size());
		props.forEach(p -> {
			final Object value = fetch(p);
			// Properties with no value are left out, so absent keys in the map mean undefined,
			// never a null value.
			if (null != value) {
				map.put(p, value);
			}
		});
		return map;
	}

	/**
	 * Compose different resolvers.
	 *
	 * @param resolvers The resolvers to compose (at least one resolver).
	 * @return The composed resolvers.
	 * @throws IllegalArgumentException if no resolver is given.
	 */
	static IIxdaRoPropertyResolver compose(final IIxdaRoPropertyResolver... resolvers) {
		// The composition needs at least one resolver to define a lookup.
		if (resolvers.length == 0) {
			throw new IllegalArgumentException("No resolver");
		} else if (resolvers.length == 1) {
			// A single resolver is returned as is, with no wrapping.
			return resolvers[0];
		} else {
			return p -> {
				// Resolvers are queried in argument order; the first non-null value wins, so
				// earlier resolvers override later ones.
				for (int i = 0; i < resolvers.length; ++i) {
					final Object v = resolvers[i].fetch(p);
					if (null != v) {
						return v;
					}
				}
				// Null only when every resolver has no value for the property.
				return null;
			};
		}
	}

}
