package com.ixdaro.lic.common;

import com.ixdaro.annotations.InternalApi;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/** Informations sent by the client. */
@InternalApi(since = "6.0.7")
public class UsageRequest {

  /** Identifier of the license. */
  protected final String licenseId;

  /** Base64 of temporary symmetric key encrypted with the public key of the license server. */
  protected final String encryptedSymKey;

  /** Base64 of the informations sent encrypted with the symmetric key. */
  protected final String encryptedPayload;

  /** Used internally to allow deserialization. */
  @JsonCreator
  public UsageRequest(
      @JsonProperty("licenseId") final String licenseId,
      @JsonProperty("encryptedSymKey") final String encryptedSymKey,
      @JsonProperty("encryptedPayload") final String encryptedPayload) {
    // All three fields are mandatory. Each message names the missing JSON property, so a
    // deserialization failure points at it.
    this.licenseId = Objects.requireNonNull(licenseId, "licenseId");
    this.encryptedSymKey = Objects.requireNonNull(encryptedSymKey, "encryptedSymKey");
    this.encryptedPayload = Objects.requireNonNull(encryptedPayload, "encryptedPayload");
  }

  public String getLicenseId() {
    return this.licenseId;
  }

  public String getEncryptedSymKey() {
    return this.encryptedSymKey;
  }

  public String getEncryptedPayload() {
    return this.encryptedPayload;
  }

  @Override
  public String toString() {
    // The Base64 key and payload are printed in full, so the string grows with the payload size.
    return "UsageRequest [licenseId="
        + this.licenseId
        + ", encryptedSymKey="
        + this.encryptedSymKey
        + ", encryptedPayload="
        + this.encryptedPayload
        + "]";
  }
}
