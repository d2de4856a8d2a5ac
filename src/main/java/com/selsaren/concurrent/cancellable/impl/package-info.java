/**
 * Marks this package as internal API through the InternalApi annotation.
 */
@InternalApi(since = "6.0.4")
package com.selsaren.concurrent.cancellable.impl;

import com.ixdaro.annotations.InternalApi;
