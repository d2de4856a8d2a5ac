/*
 * Contract for a synchronous HTTP call that returns the response body, with OutputStreamConsumer
 * as the callback that writes a request body into the connection's output stream.
 */
package com.ixdaro.lic.impl;

import com.syvirel.fwk.IPair;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Optional;

/** See {@link HttpRequestHandler} for more explanations. */
interface IHttpRequestHandler {

  public interface OutputStreamConsumer {
    void process(OutputStream os) throws IOException;
  }

  byte[] httpRequestSync(
      String url,
      Optional<String> requestMethod,
      Collection<IPair<String, String>> requestHeaders,
      Optional<IPair<String, OutputStreamConsumer>> content,
      Optional<Integer> timeoutInMillis)
      throws IOException, RecoverableLicensingException;
}
