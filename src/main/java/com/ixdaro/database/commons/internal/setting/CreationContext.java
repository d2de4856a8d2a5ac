package com.ixdaro.database.commons.internal.setting;

import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.dic.provider.impl.BasicApplicationDictionaryProvider;
import com.ixdaro.multiversion.impl.EpochCreator;
import com.ixdaro.time.ITimeSupplier;
import com.ixdaro.time.impl.SystemTimeSupplier;
import com.selsaren.multiversion.IAdvancedEpochManager;
import com.selsaren.multiversion.IEpochCreator;
import com.selsaren.multiversion.impl.EpochManager;
import com.selsaren.multiversion.impl.KeepLastEpochPolicy;
import com.selsaren.security.IBranchPermissionsManager;

import lombok.Getter;
import lombok.NonNull;

/**
 * A creation context for AP defining the basic constituents of the application.
 */
public class CreationContext {

  /**
   * Database Domain
   */
  public static final String DATABASE_DOMAIN = "DATABASE";
  /**
   * Datastore Domain
   */
  public static final String DATASTORE_DOMAIN = "DATASTORE";
  /**
   * ActivePivot Domain
   */
  public static final String ACTIVEPIVOT_DOMAIN = "PIVOT";

  /**
   * Epoch creator
   */
  @Getter
  @NonNull
  private final IEpochCreator epochCreator;

  /**
   * Epoch manager
   */
  @Getter
  @NonNull
  private final IAdvancedEpochManager epochManager;

  /**
   * Branch permission manager
   */
  @Getter
  @NonNull
  private final IBranchPermissionsManager branchPermissionsManager;

  /**
   * Clock
   */
  @Getter
  @NonNull
  private final ITimeSupplier clock;

  /**
   * Dictionary provider
   */
  @Getter
  @NonNull
  private final IApplicationDictionaryProvider dictionaryProvider;

  /**
   * Returns a {@link CreationContextBuilder} to create a new {@link CreationContext}
   *
   * @return a first {@link CreationContextBuilder}
   */
  public static CreationContextBuilder builder() {
    // Each call returns a fresh builder with no components set.
    return new CreationContextBuilder();
  }

  /**
   * Internal usage
   */
  private CreationContext(
      @NonNull IEpochCreator epochCreator,
      @NonNull IAdvancedEpochManager epochManager,
      @NonNull IBranchPermissionsManager branchPermissionsManager,
      @NonNull ITimeSupplier clock,
      @NonNull IApplicationDictionaryProvider dictionaryProvider
  ) {
    // The builder never supplies a default branch permissions manager, so building without setting
    // one fails here with a NullPointerException.
    if (epochCreator == null) {
      throw new NullPointerException("epochCreator is marked non-null but is null");
    }
    if (epochManager == null) {
      throw new NullPointerException("epochManager is marked non-null but is null");
    }
    if (branchPermissionsManager == null) {
      throw new NullPointerException("branchPermissionsManager is marked non-null but is null");
    }
    if (clock == null) {
      throw new NullPointerException("clock is marked non-null but is null");
    }
    if (dictionaryProvider == null) {
      throw new NullPointerException("dictionaryProvider is marked non-null but is null");
    }
    this.epochCreator = epochCreator;
    this.epochManager = epochManager;
    this.branchPermissionsManager = branchPermissionsManager;
    this.clock = clock;
    this.dictionaryProvider = dictionaryProvider;
  }

  /**
   * Builder of the creation context
   */
  public static class CreationContextBuilder {

    /**
     * Epoch manager
     */
    protected IAdvancedEpochManager epochManager;

    /**
     * Branch permission manager
     */
    protected IBranchPermissionsManager branchPermissionsManager;

    /**
     * Epoch creator
     */
    protected IEpochCreator epochCreator;

    /**
     * Clock
     */
    protected ITimeSupplier clock;

    /**
     * Dictionary provider
     */
    protected IApplicationDictionaryProvider dictionaryProvider;

    /**
     * Sets the epoch creator of the future {@link CreationContext}
     *
     * @param epochCreator the epoch creator of the future {@link CreationContext}
     * @return this {@link CreationContextBuilder}
     */
    public CreationContextBuilder epochCreator(@NonNull IEpochCreator epochCreator) {
      // A setter may be called again with the same instance; only a different instance is
      // rejected, so repeated or replayed configuration stays idempotent.
      if (this.epochCreator != null && this.epochCreator != epochCreator) {
        throw new IllegalStateException(
            "You cannot set the epoch creator twice while building the same CreationContext.");
      }
      this.epochCreator = epochCreator;
      return this;
    }

    /**
     * Sets the epoch manager of the future {@link CreationContext}
     *
     * @param epochManager the epoch manager of the future {@link CreationContext}
     * @return this {@link CreationContextBuilder}
     */
    public CreationContextBuilder epochManager(@NonNull IAdvancedEpochManager epochManager) {
      if (this.epochManager != null && this.epochManager != epochManager) {
        throw new IllegalStateException(
            "You cannot set the epoch manager twice while building the same CreationContext.");
      }
      this.epochManager = epochManager;
      return this;
    }

    /**
     * Sets the branch permission manager of the future {@link CreationContext}
     *
     * @param branchPermissionsManager the branch permission manager of the future {@link
     * CreationContext}
     * @return this {@link CreationContextBuilder}
     */
    public CreationContextBuilder branchPermissionsManager(
        @NonNull IBranchPermissionsManager branchPermissionsManager) {
      // Same-instance resets are accepted, as in the other setters; a null argument is not
      // rejected here and only fails later in the constructor.
      if (this.branchPermissionsManager != null && this.branchPermissionsManager != branchPermissionsManager) {
        throw new IllegalStateException(
            "You cannot set the branch permission manager twice while building the same CreationContext.");
      }
      this.branchPermissionsManager = branchPermissionsManager;
      return this;
    }

    /**
     * Sets the clock of the future {@link CreationContext}
     *
     * @param clock the clock of the future {@link CreationContext}
     * @return this {@link CreationContextBuilder}
     */
    public CreationContextBuilder clock(@NonNull ITimeSupplier clock) {
      if (this.clock != null && this.clock != clock) {
        throw new IllegalStateException(
            "You cannot set the time supplier twice while building the same CreationContext.");
      }
      this.clock = clock;
      return this;
    }

    /**
     * Sets the dictionary provider of the future {@link CreationContext}
     *
     * @param dictionaryProvider the dictionary provider of the future {@link CreationContext}
     * @return this {@link CreationContextBuilder}
     */
    public CreationContextBuilder dictionaryProvider(@NonNull IApplicationDictionaryProvider dictionaryProvider) {
      if (this.dictionaryProvider != null && this.dictionaryProvider != dictionaryProvider) {
        throw new IllegalStateException(
            "You cannot set the dictionary provider twice while building the same CreationContext.");
      }
      this.dictionaryProvider = dictionaryProvider;
      return this;
    }

    /**
     * Builds the {@link CreationContext}
     *
     * @return the built {@link CreationContext}
     */
    public CreationContext build() {
      // Defaults are applied through the setters only when a field is still null, so values set
      // explicitly are never overwritten.
      if (epochManager == null) {
        // The default epoch manager uses a keep-last epoch policy, and a new one is created for
        // each build that lacks one.
        epochManager(new EpochManager(new KeepLastEpochPolicy()));
      }

      if (clock == null) {
        clock(SystemTimeSupplier.INSTANCE);
      }

      // The default epoch creator reads system time on its own and is not tied to the clock chosen
      // above, so a custom clock does not change it.
      if (epochCreator == null) {
        epochCreator(EpochCreator.withSystemTime());
      }

      if(dictionaryProvider == null) {
        dictionaryProvider(new BasicApplicationDictionaryProvider());
      }

      // Because build fills the null fields through the setters, calling it twice on the same
      // builder reuses those first defaults.
      return new CreationContext(
          epochCreator,
          epochManager,
          branchPermissionsManager,
          clock,
          dictionaryProvider);
    }

    /**
     * Applies the operations of another {@link CreationContext} to this {@link CreationContextBuilder}
     *
     * @param context the {@link CreationContext} to re-apply building operations from
     */
    public void applyBuildingOperations(final CreationContext context) {
      // Copies every component of an existing context into this builder. Any field already set
      // here to a different instance makes the matching setter throw IllegalStateException.
      this.epochCreator(context.getEpochCreator())
          .epochManager(context.getEpochManager())
          .branchPermissionsManager(context.getBranchPermissionsManager())
          .clock(context.getClock())
          .dictionaryProvider(context.getDictionaryProvider());
    }

  }
}
