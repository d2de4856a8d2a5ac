package com.selsaren.multiversion;

/**
 * The base data a transaction writes into when it is committed.
 */
public interface ITransactionalBase {
}
