package com.ixdaro.dic.provider.impl;

import com.ixdaro.dic.provider.IApplicationDictionaryProvider;

import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Result type of a global dictionary modification operation, detailing where the writes happened
 * and what kind of impact they had.
 *
 */
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public final class GlobalDictionaryTransactionResult {

  /**
   * Location of all writes in the global dictionary manager.
   *
   * <p>Keys are {@link IApplicationDictionaryProvider.GlobalDictionaryKey} that only make sense in
   * the provider they were committed in.
   */
  @Getter
  private final Map<IApplicationDictionaryProvider.GlobalDictionaryKey, Set<ImpactType>>
      impactedKeys;
}
