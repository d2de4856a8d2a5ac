/**
 * Marks the whole cancellable package with the InternalApi annotation, applied package-wide here.
 */
@InternalApi(since = "6.0.4")
package com.selsaren.concurrent.cancellable;

import com.ixdaro.annotations.InternalApi;
