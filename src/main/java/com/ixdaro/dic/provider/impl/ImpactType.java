package com.ixdaro.dic.provider.impl;

/**
 * Enum allowing to detail what impact a dictionary operation has on a given location in the global
 * dico.
 *
 *
 */
public enum ImpactType {
  /**
   * Created a new element at that key.
   */
  CREATE,
  /**
   * Merged two dictionaries into the destination dictionary.
   */
  MERGED_INTO,
  /**
   * Changed internal members of that dictionary.
   */
  CHANGED,
  /**
   * Deleted that dictionary
   */
  DELETED
}
