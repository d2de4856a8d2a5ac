package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;

import java.util.HashSet;
import java.util.Set;

import lombok.Value;

/**
 * Gives the columns of one query unique aliases, derived from the names they are asked for.
 * Each query resolution uses its own generator.
 */
public class ColumnAliasGenerator {

  /** Aliases already given. */
  private final Set<String> usedAliases = new HashSet<>();

  /**
   * Generates an alias unique in this generator from the given name: the name itself the first
   * time, then the name followed by a number, e.g. {@code a}, {@code a_1}, {@code a_2}.
   *
   * @param name the name wanted for the column
   * @return the alias and the reference to the column selected under it
   */
  public AliasAndReference generateAliasAndReference(String name) {
    // The first request for a name gets the name itself. Later requests get the name plus the
    // first free suffix.
    String alias = name;
    // add() returns false for an alias already given, so the loop moves on to the next suffix.
    // Directly requested names count too: after a_1, the requests a, a give a, a_2.
    for (int i = 1; !usedAliases.add(alias); i++) {
      alias = name + "_" + i;
    }
    // The alias and the reference share one identifier, so the reference names exactly the
    // selected alias.
    final SanitizedColumnIdentifier identifier = new SanitizedColumnIdentifier(alias);
    return new AliasAndReference(identifier, new SqlColumnReference(identifier));
  }

  /**
   * An alias and the reference to the column selected under it.
   */
  @Value
  public static class AliasAndReference {

    /** Alias of the column in the query. */
    SanitizedColumnIdentifier alias;

    /** Reference to the column. */
    SqlColumnReference reference;
  }
}
