package com.ixdaro.dic.provider;

/**
 * Identifies a domain of dictionaries: the dictionaries of one user of the application dictionary provider.
 */
public interface IDomainKey {
}
