package com.ixdaro.database.commons.internal.query.resolution;

import lombok.Value;

/**
 * Identifier of a table in a query, such as the alias of a table or of a sub-query. It is written quoted, and the
 * dialect escapes it when quoting.
 */
@Value
public class SanitizedTableIdentifier implements ISanitizedIdentifier {

  /** The identifier. */
  String identifier;
}
