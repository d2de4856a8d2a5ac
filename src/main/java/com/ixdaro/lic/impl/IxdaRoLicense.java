package com.ixdaro.lic.impl;

import java.util.Date;
import java.util.Properties;

/**
 * License information read from the license properties.
 */
public final class IxdaRoLicense {

  /**
   * Default name of the license file if it should be found in the file system instead of on the
   * classpath.
   */
  public static final String LICENSE_FILENAME = "ActivePivot.lic";

  /**
   * Name of the system property containing the absolute path to the license file, when deployed
   * outside of any application server.
   */
  public static final String LICENSE_SYSTEM_PROPERTY = "activepivot.license";

  /**
   * Name of the environment variable containing the absolute path to the license file, when
   * deployed outside of any application server.
   */
  public static final String LICENSE_ENVIRONMENT_VARIABLE = "ACTIVEPIVOT_LICENSE";

  /** Parameter key for the license id. */
  private static final String ID = "id";

  /** Parameter key for the license start date. */
  private static final String START_DATE = "sDate";

  /** Parameter key for the license end date. */
  private static final String END_DATE = "eDate";

  /** Parameter key for the mac address. */
  private static final String MAC = "mac";

  /** Parameter key for the ip address. */
  private static final String IP = "ip";

  /** Parameter key for the host name. */
  private static final String HOST = "host";

  /** Parameter key for the maximum number of allowed processors. */
  private static final String MAX_CPU_COUNT = "maxNbOfCPU";

  /** Parameter key for the on demand flag. */
  private static final String ON_DEMAND = "onDemand";

  /** Parameter key for the on demand license server. */
  private static final String ON_DEMAND_LICENSE_SERVER = "onDemandLicenseServer";

  /** Parameter key for the on demand key exchange public key. */
  private static final String PUBLIC_KEY = "publicKey";

  /** Parameter key for the target environment. */
  private static final String ENV = "env";

  private static final String DIRECT_QUERY = "directQuery";

  private static final String ACTIVE_UI = "live";

  private static final String ACTIVE_MONITOR = "sentinel";

  private static final String DATASTORE = "rs";

  private static final String OPTIMIZER = "optimizer";

  /** Key in the license for the cloud capabilities. */
  private static final String CLOUD = "cloud";

  /** Key for the client name in the license file. */
  private static final String CLIENT_NAME = "clientName";

  /** Default value used when we don't know a value. */
  static final String UNSET_PROPERTY = "-";

  /** Contains the different informations of the license. */
  private final Properties properties;

  /**
   * Explains why the current license is not active. Fills any out of validity period messages for
   * instance.
   */
  String status = "No license has been loaded";

  /** Constructor. */
  public IxdaRoLicense() {
    // Every getter then returns its default, and status stays "No license has been loaded".
    this(new Properties());
  }

  /**
   * Constructor based on license parameters.
   *
   * @param properties License properties.
   */
  public IxdaRoLicense(final Properties properties) {
    // The Properties object is kept by reference. Later changes to it show through the getters,
    // equals and hashCode.
    this.properties = properties;
  }

  /**
   * Getter for the id property.
   *
   * @return The id of the client.
   */
  public String getId() {
    // A missing key gives UNSET_PROPERTY ("-") rather than null.
    return this.properties.getProperty(ID, UNSET_PROPERTY);
  }

  /**
   * Getter for the start date property.
   *
   * @return The start date for the license or 0.
   */
  public long getStartDate() {
    // Passed to new Date(long) in toString, so this is epoch milliseconds. A missing key gives 0,
    // which toString treats as no date. A non-numeric value throws NumberFormatException.
    return Long.parseLong(this.properties.getProperty(START_DATE, "0"));
  }

  /**
   * Getter for the end date property.
   *
   * @return The end date for the license or 0.
   */
  public long getEndDate() {
    // Same rules as the start date: a missing key gives 0, and non-numeric text throws
    // NumberFormatException.
    return Long.parseLong(this.properties.getProperty(END_DATE, "0"));
  }

  /**
   * Getter for the mac address property.
   *
   * @return The mac address restriction.
   */
  public String getMac() {
    return this.properties.getProperty(MAC, UNSET_PROPERTY);
  }

  /**
   * Getter for the IP address property.
   *
   * @return The IP address restriction.
   */
  public String getIp() {
    return this.properties.getProperty(IP, UNSET_PROPERTY);
  }

  /**
   * Getter for the host name property.
   *
   * @return The host name restriction.
   */
  public String getHostname() {
    return this.properties.getProperty(HOST, UNSET_PROPERTY);
  }

  /**
   * Getter for the maximum number of allowed processors.
   *
   * @return The maximum number of cpu authorized.
   */
  public int getCpuCount() {
    // A missing key gives 0. A non-numeric value throws NumberFormatException.
    return Integer.parseInt(this.properties.getProperty(MAX_CPU_COUNT, "0"));
  }

  /**
   * Tells if the license should be fetched from the on demand facility.
   *
   * @return Should fetch on demand license.
   */
  public boolean isOnDemand() {
    // Compared case-insensitively, so "yes" is true but "true" is false. A missing key yields "-"
    // and therefore false.
    return "YES".equalsIgnoreCase(this.properties.getProperty(ON_DEMAND, UNSET_PROPERTY));
  }

  /**
   * Tells if the license can be used on a cloud node.
   *
   * @return true if the license can be used in a cloud environment.
   */
  public boolean isCloudEnabled() {
    // Same rule as isOnDemand: only "YES" in any case counts as true.
    return "YES".equalsIgnoreCase(this.properties.getProperty(CLOUD, UNSET_PROPERTY));
  }

  /**
   * Getter for the on demand license server.
   *
   * @return The url of the on demand license server.
   */
  public String getOnDemandLicenseServer() {
    // Returns "-" when unset, so callers must compare with UNSET_PROPERTY, not null.
    return this.properties.getProperty(ON_DEMAND_LICENSE_SERVER, UNSET_PROPERTY);
  }

  /**
   * Getter for the public key to use for encryption.
   *
   * @return The base 64 of the public key.
   */
  public String getPublicKey() {
    return this.properties.getProperty(PUBLIC_KEY, UNSET_PROPERTY);
  }

  /**
   * Getter for the env property.
   *
   * @return The target environment of the license.
   */
  public String getEnv() {
    return this.properties.getProperty(ENV, UNSET_PROPERTY);
  }

  /** When true, indicates that this licence allows DirectQuery. */
  public boolean getDirectQueryEnabled() {
    // No default is given, so a missing key yields null, and equalsIgnoreCase(null) is false. A
    // missing feature key therefore means disabled; the same holds for the flags below.
    return "YES".equalsIgnoreCase(this.properties.getProperty(DIRECT_QUERY));
  }

  /** When true, indicates that this licence allows ActiveUI. */
  public boolean getActiveUIEnabled() {
    return "YES".equalsIgnoreCase(this.properties.getProperty(ACTIVE_UI));
  }

  /** When true, indicates that this licence allows ActiveMonitor. */
  public boolean getActiveMonitorlEnabled() {
    return "YES".equalsIgnoreCase(this.properties.getProperty(ACTIVE_MONITOR));
  }

  /** When true, indicates that this licence allows the Datastore. */
  public boolean getDatastoreEnabled() {
    return "YES".equalsIgnoreCase(this.properties.getProperty(DATASTORE));
  }

  /** When true, indicates that this licence allows ActivePivot Optimizer. */
  public boolean getOptimizerEnabled() {
    return "YES".equalsIgnoreCase(this.properties.getProperty(OPTIMIZER));
  }

  /** The name of the client having bought the license. */
  public String getClientName() {
    return this.properties.getProperty(CLIENT_NAME, UNSET_PROPERTY);
  }

  /** License status message. */
  public String getLicenseStatus() {
    // status is package-private and mutable, and is not part of equals or hashCode.
    return status;
  }

  @Override
  public int hashCode() {
    // Derived only from properties, consistent with equals.
    return this.properties.hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }

    // This is an exact class comparison rather than instanceof.
    if ((obj != null) && IxdaRoLicense.class.equals(obj.getClass())) {
      final IxdaRoLicense other = (IxdaRoLicense) obj;
      return this.properties.equals(other.properties);
    }
    return false;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    // The output starts and ends with a newline, so it prints as its own block in a log.
    sb.append("\n********** ActivePivot License Information ***********");
    sb.append("\nLicense ID: ").append(getId());
    sb.append("\nClient name: ").append(getClientName());
    final long startDate = getStartDate();
    // Dates of 0 or below are left out.
    if (startDate > 0) {
      sb.append("\nStart Date: ");
      // Date.toString formats in the JVM default time zone.
      sb.append(new Date(startDate));
    }
    final long endDate = getEndDate();
    if (endDate > 0) {
      sb.append("\nEnd Date: ");
      sb.append(new Date(endDate));
    }
    sb.append("\nMaximum Number of Processors: ");
    sb.append(getCpuCount());
    sb.append("\nRestricted MAC address: ");
    sb.append(getMac());
    sb.append("\nRestricted IP address: ");
    sb.append(getIp());
    sb.append("\nRestricted Hostname: ");
    sb.append(getHostname());
    sb.append("\nOn Demand: ");
    sb.append(isOnDemand());

    // On-demand licenses print the server instead of the cloud flag; the cloud flag is never
    // printed for them.
    if (isOnDemand()) {
      sb.append("\nOn Demand License Server: ");
      sb.append(getOnDemandLicenseServer());
    } else {
      sb.append("\nUsable in the cloud: ");
      sb.append(isCloudEnabled());
    }
    sb.append("\nTarget Environment: ");
    sb.append(getEnv());
    sb.append("\nDatastore Enabled: ");
    sb.append(getDatastoreEnabled());
    sb.append("\nDirectQuery Enabled: ");
    sb.append(getDirectQueryEnabled());
    sb.append("\nActiveUI Enabled: ");
    sb.append(getActiveUIEnabled());
    sb.append("\nActiveMonitor Enabled: ");
    sb.append(getActiveMonitorlEnabled());
    sb.append("\nCollateral Optimizer Enabled: ");
    sb.append(getOptimizerEnabled());
    sb.append("\n******************************************************");
    sb.append("\n");
    return sb.toString();
  }
}
