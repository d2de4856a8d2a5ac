package com.ixdaro.lic.common;

import com.ixdaro.annotations.InternalApi;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Objects;

/**
 * Stores session startup information sent by the clients at startup.
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@InternalApi(since = "6.0.7")
public class SessionInfo {

  /** Number of cpus usable by the session. */
  protected final int cpuCount;
  /** hostname of the machine hosting the session. */
  protected final String hostname;
  /** ip address of the machine hosting the session. */
  protected final String ip;
  /** mac of the machine hosting the session. */
  protected final String mac;
  /** unique identifier of the session. */
  protected final String session;
  /**
   * Date of when the first session with the same id has been created.
   * <p>
   * This should only change when the vm is restarted.
   * <p>
   * The {@link #timestamp} changes each time such an object is created.
   */
  protected final long vmStartTime;
  /** Identifier of the cloud provider hosting the session (if any). */
  protected final String cloudProvider;
  /** Identifier of the vm in the cloud (if any). */
  protected final String cloudId;
  /** TimeStamp of when this object was created. */
  protected final long timestamp;

  /** Used internally to allow deserialization. */
  @JsonCreator
  public SessionInfo(
      @JsonProperty("cpuCount") final int cpuCount,
      @JsonProperty("hostname") final String hostname,
      @JsonProperty("ip") final String ip,
      @JsonProperty("mac") final String mac,
      @JsonProperty("session") final String session,
      @JsonProperty("vmStartTime") final long vmStartTime,
      @JsonProperty("cloudProvider") final String cloudProvider,
      @JsonProperty("cloudId") final String cloudId) {
    // cpuCount and vmStartTime are primitives, so a property missing from the JSON becomes 0 under
    // Jackson defaults.
    this.cpuCount = cpuCount;
    // hostname, ip, mac and session are mandatory; a null throws NullPointerException and fails
    // deserialization. cloudProvider and cloudId may be null and are then left out of the JSON.
    this.hostname = Objects.requireNonNull(hostname);
    this.ip = Objects.requireNonNull(ip);
    this.mac = Objects.requireNonNull(mac);
    this.session = Objects.requireNonNull(session);
    this.vmStartTime = vmStartTime;
    this.cloudProvider = cloudProvider;
    this.cloudId = cloudId;
    // timestamp is taken from the local clock whenever an instance is built, including during
    // deserialization, not from a creator argument.
    this.timestamp = new Date().getTime();
  }

  public int getCpuCount() {
    return this.cpuCount;
  }

  public String getHostname() {
    return this.hostname;
  }

  public String getIp() {
    return this.ip;
  }

  public String getMac() {
    return this.mac;
  }

  public String getSession() {
    return this.session;
  }

  public long getVmStartTime() {
    return this.vmStartTime;
  }

  public String getCloudProvider() {
    return this.cloudProvider;
  }

  public String getCloudId() {
    return this.cloudId;
  }

  public long getTimestamp() {
    return this.timestamp;
  }

  @Override
  public String toString() {
    // Lists every field; a null cloud value prints as "null".
    return "SessionInfo ["
        + "cpuCount="
        + this.cpuCount
        + ", hostname="
        + this.hostname
        + ", ip="
        + this.ip
        + ", mac="
        + this.mac
        + ", session="
        + this.session
        + ", vmStartTime="
        + this.vmStartTime
        + ", cloudProvider="
        + this.cloudProvider
        + ", cloudId="
        + this.cloudId
        + ", timestamp="
        + this.timestamp
        + "]";
  }
}
