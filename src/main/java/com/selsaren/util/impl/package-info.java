/**
 * Marks every class in this package with the internal-API annotation.
 */
@InternalApi(since = "6.0.4")
package com.selsaren.util.impl;

import com.ixdaro.annotations.InternalApi;
