package com.ixdaro.dic.provider.impl;

import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.dic.provider.IDomainKey;
import com.selsaren.dic.IDictionaryFactory;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.DictionaryFactory;
import com.selsaren.fwk.services.ConflictException;
import com.selsaren.fwk.services.NotFoundException;
import com.selsaren.util.impl.LazyObject;

import jakarta.annotation.Nullable;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Base class to hold shared methods of global and local dictionary provider classes.
 * <p>
 * Holds the internal key mapping as well as the maps of dictionaries and configurations.
 * <p>
 * All internal keys are meant to be hidden, so it is immediately clear when an access is not
 * allowed.
 *
 */
class ProviderBase implements Cloneable {

  /**
   * Class specific log frame component.
   */
  protected static final Logger LOGGER = Logger.getLogger(ProviderBase.class.getName());

  /**
   * Marker object for shared keys in internal dictionary key mapping.
   */
  protected static final IDomainKey SHARED_DOMAIN_KEY = new IDomainKey() {
    // Identity marker: this anonymous class overrides only toString, so equality falls back to
    // object identity and no other instance can equal this key.
    @Override
    public String toString() {
      // Readable name for logs and exception messages, since the anonymous class has no meaningful
      // default name.
      return "SharedDomainKey{}";
    }
  };

  /**
   * Number of shared dictionaries that have been created.
   */
  protected final AtomicInteger sharedCounter;

  /**
   * Maps external dictionary keys to their internal equivalent.
   */
  protected final Map<IApplicationDictionaryProvider.GlobalDictionaryKey, IApplicationDictionaryProvider.GlobalDictionaryKey> internalMapping;

  /**
   * Maps internal dictionary keys to registered configurations.
   */
  protected final Map<IApplicationDictionaryProvider.GlobalDictionaryKey, DictionaryConfiguration> dicConfigs;

  /**
   * Maps internal dictionary keys to lazily created dictionaries.
   */
  protected final Map<IApplicationDictionaryProvider.GlobalDictionaryKey, LazyObject<IWritableDictionary<?>>> dicoMap;

  /**
   * The factory of the application dictionaries.
   */
  private final IDictionaryFactory dictionaryFactory = new DictionaryFactory();

  /**
   * Starts with a zero shared counter and empty concurrent maps, so a fresh provider holds no keys
   * at all.
   */
  public ProviderBase() {
    this(
        new AtomicInteger(0),
        new ConcurrentHashMap<>(),
        new ConcurrentHashMap<>(),
        new ConcurrentHashMap<>()
    );
  }

  /**
   * Copies the current object.
   * <p>
   * This returns a different object, but with the values referenced by the members inside the data
   * structures of this copy being the same as the original.
   */
  @Override
  public ProviderBase clone() {
    // Each map is copied so that puts and removes on the clone leave this instance untouched. The
    // configurations and LazyObject values are still shared, so a dictionary built through one
    // copy is the same object seen by the other.
    return new ProviderBase(
        new AtomicInteger(sharedCounter.get()),
        new ConcurrentHashMap<>(internalMapping),
        new ConcurrentHashMap<>(dicConfigs),
        new ConcurrentHashMap<>(dicoMap)
    );
  }

  /**
   * Returns the internal key related to this external key.
   *
   * @param externalKey The external key.
   * @return The internal key, or {@code null} if no key was found.
   */
  @Nullable
  IApplicationDictionaryProvider.GlobalDictionaryKey getInternalKey(final IApplicationDictionaryProvider.GlobalDictionaryKey externalKey) {
    // Null here means the key was never registered or was removed. Every lookup below relies on
    // this single check.
    return internalMapping.get(externalKey);
  }

  /**
   * Retrieves the dictionary found for the corresponding external key. It is correctly cast and can
   * be used directly by the user.
   *
   * @param externalKey  The external dictionary key matching the
   *                     {@link IApplicationDictionaryProvider}
   * @return The dictionary corresponding to this key, or an empty optional if the key is unknown.
   */
  Optional<IWritableDictionary<?>> getDictionary(final IApplicationDictionaryProvider.GlobalDictionaryKey externalKey) {
    final var internalKey = getInternalKey(externalKey);
    if (null == internalKey) {
      return Optional.empty();
    }
    // Every registration path writes dicoMap together with internalMapping, so a mapped key should
    // always have a lazy entry. The assert states that invariant.
    final var lazy = dicoMap.get(internalKey);
    assert lazy != null : externalKey + " " + internalKey;
    // lazy.get() is where the dictionary gets built if only its factory was recorded. Calling it
    // on every read makes the first access pay the cost of creation.
    return Optional.of(lazy.get());
  }

  /**
   * Marks a dictionary, with a given configuration, at its external key. If provided, the
   * dictionary is saved in internal memory, too.
   * <p>
   * If the same config is given at an already used key, then the operation is ignored and
   * {@code false} is returned.
   *
   * @param externalKey       The user application dictionary key.
   * @param config            The provided configuration.
   * @param dictionary        The dictionary object to register.
   *
   * @return {@code true} if the operation was truly performed, false if the config matched and the
   * creation was skipped.
   *
   * @throws ConflictException If the given key was already used for an incompatible configuration.
   */
  @SuppressWarnings("unchecked")
  boolean newDictionary(final IApplicationDictionaryProvider.GlobalDictionaryKey externalKey,
      final DictionaryConfiguration config,
      final IWritableDictionary<Object> dictionary) {
    // The key is checked before anything is written, so a duplicate or conflicting request leaves
    // all three maps unchanged.
    final var existingKey = getInternalKey(externalKey);
    if (existingKey != null) {
      // An idempotent re-creation returns false rather than throwing, so callers can retry a
      // creation without error.
      if (config.isCompatible(dicConfigs.get(existingKey))) {
        LOGGER.fine(() -> "A dictionary creation request was ignored for the key " + externalKey
            + " as this key already exists with the same dictionary configuration.");
        return false;
      } else {
        throw new ConflictException(
            externalKey.toString()
                + " Incompatible configurations - New config : " + config
                + " vs existing config : " + dicConfigs.get(existingKey)
        );
      }
    }

    // If everything is fine or if nothing at this key yet, then insert
    dicConfigs.put(externalKey, config);
    // Internal key equals external key for plain entries, which is why the remove and put calls
    // elsewhere can use either key.
    internalMapping.put(externalKey, externalKey); // For now, no internal key

    // A caller-supplied dictionary is wrapped as-is. Otherwise a lazy factory from the config is
    // stored and nothing is allocated until first read.
    if (dictionary != null) {
      // If the dictionary was provided, record it.
      dicoMap.put(externalKey, new LazyObject<>(() -> dictionary, null));
    } else {
      // Make sure the memory at that key is up-to-date (new if not existing, overwrite otherwise).
      unsafeSetDictionary(externalKey, config);
    }
    return true;
  }

  /**
   * Modifies a dictionary, possibly with a new configuration, at its external key, but doesn't keep
   * the old data. A new version is created in-memory.
   *
   * @param externalKey The user application dictionary key.
   * @param config      The new configuration.
   * @throws NotFoundException If no dictionary exists at that key.
   */
  void editDictionary(final IApplicationDictionaryProvider.GlobalDictionaryKey externalKey,
      final DictionaryConfiguration config) {
    final var internalKey = getInternalKey(externalKey);
    if (internalKey == null) {
      throw new NotFoundException("Attempts the modification of a non-existing dictionary : "
          + externalKey.toString());
    }

    // Overwrite the old data
    dicConfigs.put(internalKey, config);
    internalMapping.put(externalKey, internalKey);
    // The previous dictionary instance is replaced, not mutated, so its data is dropped even if
    // the config did not change.
    unsafeSetDictionary(internalKey, config);
  }

  /**
   * Deletes a dictionary from the provider, removing its configuration, its key mapping and its
   * in-memory instance stored at the external key.
   *
   * @param externalKey The key for the dictionary to delete.
   * @throws NotFoundException If no dictionary exists at that key.
   */
  void removeDictionary(final IApplicationDictionaryProvider.GlobalDictionaryKey externalKey) {
    final var existingKey = getInternalKey(externalKey);
    if (existingKey == null) {
      throw new NotFoundException(
          "Attempting to delete a non-existing dictionary : "
              + externalKey.toString()
      );
    }

    // These removals use the external key, which matches the internal key only because
    // newDictionary maps a key to itself.
    dicConfigs.remove(externalKey);
    // The two-argument remove only deletes the entry if it still maps to existingKey, so a
    // concurrent remap of the key is left in place.
    internalMapping.remove(externalKey, existingKey);
    dicoMap.remove(externalKey);
  }

  /**
   * Resets the key to its original in-memory state.
   *
   * @param dictionaryKey The {@link IApplicationDictionaryProvider.GlobalDictionaryKey} to restore.
   * @throws NotFoundException If no dictionary exists at that key.
   */
  void resetDictionary(
      final IApplicationDictionaryProvider.GlobalDictionaryKey dictionaryKey) {
    final var internalKey = getInternalKey(dictionaryKey);
    if (internalKey == null) {
      throw new NotFoundException("Attempts the modification of a non-existing dictionary : "
          + dictionaryKey.toString());
    }
    // The stored config is reused, so the dictionary is rebuilt empty with its current settings.
    unsafeSetDictionary(internalKey, dicConfigs.get(internalKey));
  }

  /**
   * Creates a new dictionary instance at the given internal key, regardless of what was found
   * before.
   *
   * @param internalKey The key in the {@link #dicoMap}.
   * @param config      The configuration to use to create the dictionary.
   */
  private void unsafeSetDictionary(final IApplicationDictionaryProvider.GlobalDictionaryKey internalKey,
      final DictionaryConfiguration config) {
    dicoMap.put(
        internalKey, new LazyObject<>(
            () -> {
              // The factory runs when LazyObject is first read, not when it is stored. Any config
              // error therefore surfaces on the first getDictionary call.
              return dictionaryFactory.createSingle(config.getType(), config.getSettings());
            },
            null
        )
    );
  }

  /**
   * Used to generate an internal key for a newly launched dictionary that is shared.
   *
   * @return Unique key representing the dictionary
   */
  IApplicationDictionaryProvider.GlobalDictionaryKey generateSharedInternalKey() {
    // getAndIncrement gives each call a distinct id even across threads. Starting from 0, the ids
    // run 0, 1, 2, and so on. A clone copies the current value, so a clone and its original can
    // then hand out the same ids.
    final var domainKey = new SharedDictionaryKey(sharedCounter.getAndIncrement());
    return new IApplicationDictionaryProvider.GlobalDictionaryKey(SHARED_DOMAIN_KEY, domainKey);
  }

  /**
   * The maps are stored without copying. The caller decides whether they are shared, which clone
   * relies on to pass in fresh copies.
   */
  public ProviderBase(
      final AtomicInteger sharedCounter,
      final Map<IApplicationDictionaryProvider.GlobalDictionaryKey, IApplicationDictionaryProvider.GlobalDictionaryKey> internalMapping,
      final Map<IApplicationDictionaryProvider.GlobalDictionaryKey, DictionaryConfiguration> dicConfigs,
      final Map<IApplicationDictionaryProvider.GlobalDictionaryKey, LazyObject<IWritableDictionary<?>>> dicoMap) {
    this.sharedCounter = sharedCounter;
    this.internalMapping = internalMapping;
    this.dicConfigs = dicConfigs;
    this.dicoMap = dicoMap;
  }

  /**
   * Lombok equals and hashCode on id make two keys with the same counter value interchangeable as
   * map keys.
   */
  @AllArgsConstructor
  @EqualsAndHashCode
  @ToString
  private static final class SharedDictionaryKey implements IApplicationDictionaryProvider.IDomainDictionaryKey {

    @Getter
    private final int id;
  }
}
