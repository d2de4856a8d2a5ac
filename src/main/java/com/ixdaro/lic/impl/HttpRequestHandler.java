/*
 * Performs one blocking HTTP call through HttpURLConnection and returns the whole response body as
 * bytes. The optional method, the headers and the optional body writer are applied before
 * connecting; a body comes as a pair of content type and a callback that writes into the request
 * stream. Any status other than 200 becomes a RecoverableLicensingException, and once the response
 * stage is reached the connection is disconnected whether reading succeeds or fails.
 */
package com.ixdaro.lic.impl;

import com.syvirel.fwk.IPair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Optional;

/**
 * Consume an http request synchronously.
 *
 */
final class HttpRequestHandler implements IHttpRequestHandler {

  /**
   * Single shared instance; the class keeps no fields, so every caller can reuse it.
   */
  static final HttpRequestHandler INSTANCE = new HttpRequestHandler();

  /** Constructor. */
  private HttpRequestHandler() {}

  @Override
  public byte[] httpRequestSync(
      final String url,
      final Optional<String> requestMethod,
      final Collection<IPair<String, String>> requestHeaders,
      final Optional<IPair<String, IHttpRequestHandler.OutputStreamConsumer>> content,
      final Optional<Integer> timeoutInMilis)
      throws IOException, RecoverableLicensingException {
    return httpRequestSyncImpl(url, requestMethod, requestHeaders, content, timeoutInMilis);
  }

  private static byte[] httpRequestSyncImpl(
      final String urlStr,
      final Optional<String> requestMethod,
      final Collection<IPair<String, String>> requestHeaders,
      final Optional<IPair<String, IHttpRequestHandler.OutputStreamConsumer>> content,
      final Optional<Integer> timeoutInMilis)
      throws IOException, RecoverableLicensingException {
    final URL url = new URL(urlStr);
    final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    if (requestMethod.isPresent()) {
      conn.setRequestMethod(requestMethod.get());
    }

    for (final IPair<String, String> requestHeader : requestHeaders) {
      conn.setRequestProperty(requestHeader.getLeft(), requestHeader.getRight());
    }

    if (content.isPresent()) {
      conn.setRequestProperty("Content-Type", content.get().getLeft());
      conn.setDoOutput(true);
      // Closing the request stream after the callback returns ends the body before the response is
      // read.
      try (final OutputStream os = conn.getOutputStream()) {
        content.get().getRight().process(os);
      }
    }
    timeoutInMilis.ifPresent(conn::setConnectTimeout);
    conn.connect();

    try {

      // Only an exact 200 counts as success, so other 2xx codes such as 204 are reported as
      // failures here.
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new RecoverableLicensingException(
            "Http request failed with http code : " + conn.getResponseCode());
      }

      try (InputStream is = conn.getInputStream()) {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final byte[] data = new byte[16384];
        int nRead;
        // Copies the body in 16384-byte chunks until read returns -1 at end of stream.
        while ((nRead = is.read(data, 0, data.length)) != -1) {
          buffer.write(data, 0, nRead);
        }
        buffer.flush();
        return buffer.toByteArray();
      }

    } finally {
      conn.disconnect();
    }
  }
}
