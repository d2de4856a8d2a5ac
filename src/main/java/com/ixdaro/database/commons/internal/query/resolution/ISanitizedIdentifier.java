/*
 * Gives the identifier string that implementers expose.
 */
package com.ixdaro.database.commons.internal.query.resolution;

public interface ISanitizedIdentifier {

  String getIdentifier();
}
