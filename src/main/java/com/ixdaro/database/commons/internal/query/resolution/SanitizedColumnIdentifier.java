package com.ixdaro.database.commons.internal.query.resolution;

import lombok.Value;

/**
 * Identifier of a column in a query, such as an alias. It is written quoted, and the dialect escapes it
 * when quoting.
 */
@Value
public class SanitizedColumnIdentifier implements ISanitizedIdentifier {

  /** The identifier. */
  String identifier;
}
