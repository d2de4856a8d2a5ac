package com.ixdaro.health.monitor;

/**
 * The potential intensity of a health check, i.e. how much processing is it likely to do / is it
 * likely to be long
 */
public enum ComputationIntensity {
  /** A very light check, like getting a resource counter, taking less than a milliseconds */
  VERY_LIGHT,
  /** A light check, like checking a percentage, taking only a few milliseconds */
  LIGHT,
  /**
   * A check requiring a bit of computation time (like a computation over a list of dates),
   * certainly taking at least tens of ms+
   */
  MEDIUM,
  /** A check that might iterate on thousands of elements / touch lots of processor caches */
  HEAVY,
  /**
   * A check that could generate hundreds of thousands of lock/atomic instruction, like touching all
   * the entries of a ConcurrentHashMap
   */
  VERY_HEAVY
}
