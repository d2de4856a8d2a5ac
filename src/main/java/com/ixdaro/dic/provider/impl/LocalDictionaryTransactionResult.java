package com.ixdaro.dic.provider.impl;

import com.ixdaro.dic.provider.IApplicationDictionaryProvider;

import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * This class reflects impact data in the local dictionary manager for a given command or transaction.
 *
 * <p> Keys are {@link IApplicationDictionaryProvider.IDomainDictionaryKey} and are specific to the
 * management layer receiving the update.
 *
 *
 */
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public final class LocalDictionaryTransactionResult {

  /**
   * Location of all writes in a given domain manager (using its internal key representation).
   */
  @Getter
  private final Map<IApplicationDictionaryProvider.IDomainDictionaryKey, Set<ImpactType>> impactData;
}
