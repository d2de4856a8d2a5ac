package com.ixdaro.lic.impl;

import com.ixdaro.activation.impl.LicenseException;
import com.ixdaro.activation.impl.Platform;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.time.ITimeSupplier;
import com.selsaren.platform.IPlatform;
import com.selsaren.platform.share.VirtualPlatform;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.spec.InvalidKeySpecException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * 
 * INTERNAL Context for a given License.
 * It is in charge of loading, activating and using the License in order to decide
 * at the right times whether a License is valid or not.
 * This class performs cloud checks when verifying the license for the first time.
 *
 */
final class LicenseContext implements AutoCloseable {

    /**
     * A date formatter to display dates in a user friendly manner
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter
            .ofLocalizedDate(FormatStyle.LONG)
            .withZone(ZoneId.systemDefault());

    /**
     * Name of the notification thread
     */
    private static final String SCHEDULER_THREAD_NAME = "IxdaRo License";

    /**
     * Static instance representing no valid license.
     */
    private static final IxdaRoLicense NO_LICENSE = new IxdaRoLicense();

    private final ITimeSupplier timeSupplier;

    private final ILicenseManager licenseManager;

    private final ILicenseServerNotifierFactory licenseServerNotifierFactory;

    private final int cpuCount;

    /**
     * The loaded license, or null until it is loaded or after {@link #reset()}.
     */
    private volatile IxdaRoLicense license;
    
    /**
     * Used as a "cache" for binary license shipped among data before unserialization.
     */
    private volatile byte[] binaryLicense;
    
    private volatile boolean initCheckDone = false;

    private volatile boolean initCheckResult = false;

    /**
     * {@link Runnable} to notify the usage of the license to the AV license server. Only set
     * for an on-demand license ({@link IxdaRoLicense#isOnDemand()}).
     */
    private NotifyingScheduler scheduler;

    /**
     * Contains the result of the last communication with the AV license server. If the
     * communication succeeded, the optional is empty. If it failed, the optional contains the
     * error message.
     */
    private volatile Optional<String> onDemandLicenseError;

    /**
     * Supplier of the handler used for the cloud metadata requests
     */
    private final Supplier<IHttpRequestHandler> httpRequestHandlerSupplier;

    LicenseContext(ITimeSupplier timeSupplier, ILicenseManager licenseManager, ILicenseServerNotifierFactory licenseServerNotifierFactory) {
      this.timeSupplier = timeSupplier;
      this.httpRequestHandlerSupplier = licenseServerNotifierFactory.getHttpRequestHandlerSupplier();
      this.licenseManager = licenseManager;
      this.licenseServerNotifierFactory = licenseServerNotifierFactory;
      IPlatform currentPlatform = IPlatform.CURRENT_PLATFORM;
      if (currentPlatform instanceof VirtualPlatform) {
        this.cpuCount = ((VirtualPlatform) currentPlatform).getUnderlying().getProcessorCount();
      } else {
        this.cpuCount = currentPlatform.getProcessorCount();
      }
    }

    /**
     * The tolerance delay for on-demand licenses.
     * @return The delay during which the failure of the license server notification will be ignored by IxdaRo.
     */
    private long toleranceDelay() {
      // 20 minutes
      return 1200000;
    }

    /**
     * Loads the license if it is not already loaded/activated.
     * If the license was already loaded and activated, it returns it by the cache.
     * 
     * IxdaRoLicense must NEVER be null, we put a static NO_LICENSE instance on error.
     * 
     * @return the license loaded and activated.
     */
    IxdaRoLicense getLicense() {
        // Double-checked locking on the volatile field. The lock is the IxdaRoLicense class, so
        // loading and reset() are serialized across every context in the JVM, not only this one.
        if (this.license == null) {
            synchronized (IxdaRoLicense.class) {
                if (this.license == null) {
                    LicensingLogger.log(Level.INFO, "Activating IxdaRo Licensing Agent.");
                    try {
                        byte[] binLic = licenseManager.getBinaryLicense(IxdaRoLicense.class);
                        IxdaRoLicense lic = licenseManager.getLicense(IxdaRoLicense.class, binLic);
                        
                        // The binary form is cached only when both loading steps succeed, so after
                        // a load failure it stays null while license holds NO_LICENSE.
                        this.binaryLicense = binLic;
                        this.license = lic;
                   } catch (NullPointerException | LicenseException le) {
                        this.license = NO_LICENSE;
                        LicensingLogger.log(Level.SEVERE, "Error loading IxdaRo license: " + le.getMessage());
                        this.license.status = le.getMessage();
                   } finally {
                       // This runs on success and on failure while the lock is held; the log
                       // action calls getLicense() again, which returns at once because the
                       // monitor is re-entrant and license is already set.
                       logLicenseInfoOnce();
                   }
                }
            }
        }
        return this.license;
    }

    /**
     * Get the binary license.
     * <p>
     * Basically it checks if it have the license in memory cache and if not it loads it and 
     * cache it immediately. 
     * 
     * @return the binary license, or null if it could not be loaded.
     */
    byte[] getBinaryLicense() {
        // When loading failed, getLicense() leaves this null and the method returns null.
        if (binaryLicense == null) {
            // it will re-cache the binary license under "binaryLicense"
            getLicense();
        }
        return binaryLicense;
    }

    /**
     * Ask for recreation of the {@link #license}.
     */
    void reset() {
      // This takes the same lock as getLicense() so a reset cannot interleave with a load.
      // Clearing initCheckDone makes the next verifyLicense() rerun the full initial check against
      // the reloaded license.
      if (this.license != null) {
        synchronized (IxdaRoLicense.class) {
          if (this.license != null) {
            LicensingLogger.log(Level.INFO, "Resetting IxdaRo Licensing Agent.");
            
            this.license = null;
            this.binaryLicense = null;
            this.initCheckDone = false;

            // The scheduler belongs to the license being dropped; the next successful on-demand
            // check starts a new one.
            if (scheduler != null) {
              scheduler.stop();
              scheduler = null;
            }
          }
        }
      }
    }

    /**
     * @return whether the virtual machine has a valid {@link #license} to allow the application to run
     *         or not
     * @see #verifyLicenseInit
     */
    boolean verifyLicense() {
      // The first caller runs the full check and returns its result; later callers take the
      // incremental path. If verifyLicenseInit throws, initCheckDone stays false and the next call
      // runs the full check again.
      if (!initCheckDone) {
        synchronized (this) {
          if (!initCheckDone) {
            boolean result = verifyLicenseInit();
            initCheckDone = true;
            initCheckResult = result;
            return result;
          }
        }
      }
      return verifyLicenseIncr();
    }

    /**
     * Checks the validity of the {@link #license} for the first time.
     * Checks :
     * <ul>
     * <li>The proper loading of the {@link #license}.</li>
     * <li>If on the cloud (AWS, Azure or GCP), that a non on-demand {@link #license} is cloud-enabled.</li>
     * <li>The dates, host and cores restrictions of the {@link #license}.</li>
     * <li>If it is an on-demand {@link #license}, the first notification to the license server.</li>
     * </ul>
     */
    private boolean verifyLicenseInit() {
        if (getLicense() == NO_LICENSE) {
            return false;
        }

        String cloudId = null, cloudProvider = null;
        // The three metadata lookups run in parallel. The first one that completes normally
        // decides the provider. If none answers within one minute, or all fail, the host counts as
        // not on a cloud.
        ExecutorService threadPool = Executors.newCachedThreadPool();
        try {
          List<Callable<IPair<String, String>>> cloudRequests = Arrays.asList(
              () -> new Pair<>(
                  new String(httpRequestHandlerSupplier.get().httpRequestSync(
                      "http://169.254.169.254/latest/meta-data/instance-id",
                      Optional.empty(),
                      Collections.emptyList(),
                      Optional.empty(),
                      Optional.of(50)
                  )),
                  "AWS"
              ),
              () -> new Pair<>(
                  new String(httpRequestHandlerSupplier.get().httpRequestSync(
                      "http://169.254.169.254/metadata/instance/compute/vmId?api-version=2017-04-02&format=text",
                      Optional.empty(),
                      List.of(new Pair<>("Metadata", Boolean.toString(true))),
                      Optional.empty(),
                      Optional.of(50)
                  )),
                  "Azure"
              ),
              () -> new Pair<>(
                  new String(httpRequestHandlerSupplier.get().httpRequestSync(
                      "http://metadata.google.internal/computeMetadata/v1/instance/id",
                      Optional.empty(),
                      List.of(new Pair<>("Metadata-Flavor", "Google")),
                      Optional.empty(),
                      Optional.of(50)
                  )),
                  "GCP"
              )
              );
          // invokeAny cancels the remaining lookups once one succeeds. It throws
          // ExecutionException when all three fail and TimeoutException after one minute.
          IPair<String, String> cloudIdWithProvider = threadPool.invokeAny(cloudRequests, 1, TimeUnit.MINUTES);
          cloudId = cloudIdWithProvider.getLeft();
          cloudProvider = cloudIdWithProvider.getRight();
        } catch (InterruptedException e) {
          // The interrupt flag is restored before the wrapped exception is thrown.
          Thread.currentThread().interrupt();
          // AV license must not swallow InterruptedException, it must stay at top level
          // this means we cannot check the license.
          throw new IxdaRoRuntimeException(e);
        } catch (ExecutionException | TimeoutException validityCloudIdTimeOut) {
          // we are not on the cloud
        } finally {
          // shutdown() does not wait for lookups that are still running.
          threadPool.shutdown();
        }
        boolean isOnDemandLicense = license.isOnDemand();
        // Breaking out of this block skips only the cloud checks; the restriction checks still
        // run. An id that does not match its provider's format is treated as not on a cloud, so
        // the on-demand notifier then receives null for both provider and id.
        cloudIdCheck: {
          if (cloudId != null) {
            // The cloud-enabled requirement applies only to a non on-demand license, and only when
            // the id matches the provider's format.
            if (!isOnDemandLicense && isReallyCloudId(cloudId, cloudProvider)) {
              if (!license.isCloudEnabled()) {
                license.status = "This license cannot be used in a cloud. Please request an on-demand license.";
                return false;
              } else {
                LicensingLogger.log(Level.FINE, "We detected that you are running on the cloud. This license allows it.");
              }
            }
            final int cloudIdMaxSize = 200;
            if (!isReallyCloudId(cloudId, cloudProvider)) {
              LicensingLogger.log(Level.FINE, String.format("We detected that you are running on the cloud: %s. The id of the VM is suspicious: %s", cloudProvider, cloudId));
              cloudId = null;
              cloudProvider = null;
              break cloudIdCheck;
            }
            // An over-long id is cut, not rejected: a 250-character id keeps its first 200
            // characters.
            if (cloudId.length() > cloudIdMaxSize) {
              LicensingLogger.log(Level.FINE, String.format("We detected that you are running on the cloud: %s. The id of the VM is suspiciously long: %s", cloudProvider, cloudId));
              cloudId = cloudId.substring(0, cloudIdMaxSize);
              // and no return false (only truncated)
            }
          }
        }

        if (!verifyLicenseRestrictions()) {
          return false;
        }

        if (isOnDemandLicense) {
            if (!verifyLicenseOnDemandInit(cloudProvider, cloudId)) {
                return false;
            }
        }

        license.status = "License loaded and tested successfully.";
        LicensingLogger.log(Level.INFO, license.status);
        return true;
    }

    /**
     * Checks the given cloudId against some very basic regex to ensure that it corresponds to the given cloudProvider.
     * This check is approximate and does not validate anything.
     */
    static boolean isReallyCloudId(String cloudId, String cloudProvider) {
      // matches() requires the whole string to fit the pattern. AWS needs "i-" followed by letters
      // and digits, Azure five alphanumeric groups joined by four hyphens, and GCP digits only.
      // Only the three provider names set in verifyLicenseInit reach this switch; any other name
      // throws.
      switch (cloudProvider) {
        case "AWS":
          return cloudId.matches("i-[a-zA-Z0-9]+");
        case "Azure":
            return cloudId.matches("([a-zA-Z0-9]+-){4}[a-zA-Z0-9]+");
        case "GCP":
          return cloudId.matches("\\d+$");
        default:
          throw new IxdaRoRuntimeException("Unrecognized Cloud Provider: " + cloudProvider);
      }
    }

    private boolean verifyLicenseRestrictions() {
        // An end date of 0 means none was set, and the license is rejected. A start date of 0 or
        // less means there is no lower bound.
        if (license.getEndDate() == 0) {
            LicensingLogger.log(Level.SEVERE,
                    "Your license is not valid because it has no end date. Please contact IxdaRo support team.");
            license.status = "Your license is not active: no end date has been specified."
                    + LicensingUtil.NEW_LINE + "Please contact IxdaRo.";
            return false;
        }

        long now = timeSupplier.currentTimeMillis();
        // The comparison is strict, so the license is still valid at exactly its end instant.
        if (now > license.getEndDate() || (license.getStartDate() > 0L && now < license.getStartDate())) {
            LicensingLogger.log(Level.SEVERE, "Your license has expired, please contact IxdaRo to have a new one");
            license.status = "Your license is not active: system date ("
              + DATE_FORMATTER.format(Instant.ofEpochMilli(now))
                    + ") is not between start date ("
              + DATE_FORMATTER.format(Instant.ofEpochMilli(license.getStartDate()))
                    + ") and end date ("
              + DATE_FORMATTER.format(Instant.ofEpochMilli(license.getEndDate()))
                    + ")." + LicensingUtil.NEW_LINE + "Please contact IxdaRo.";
            return false;
        } else if (now + ChronoUnit.WEEKS.getDuration().toMillis() > license.getEndDate()) {
            LicensingLogger.log(Level.WARNING,
                    "Your license will expire on " +
              DATE_FORMATTER.format(Instant.ofEpochMilli(license.getEndDate())) +
                            ". Please contact IxdaRo.");
        }

        // This records whether any host binding exists; the final validity check needs either such
        // a binding or the cloud-enabled flag.
        boolean restrictionOnHost = false;
        // Check MAC address restriction.
        final boolean hasMacRestriction = !"-".equals(license.getMac());
        if (hasMacRestriction) {
            restrictionOnHost = true;
            final String mac;
            try {
                mac = Platform.getLocalHostMacAddress();
            } catch (IOException e) {
                license.status = "Unable to obtain MAC Address because of IOException.";
                LicensingLogger.log(Level.SEVERE, license.getLicenseStatus(), e);
                return false;
            }

            if (mac == null || mac.isEmpty()) {
                license.status = "Unable to obtain MAC Address (empty MAC Address).";
                LicensingLogger.log(Level.SEVERE, license.getLicenseStatus());
                return false;
            }
            if (!Platform.equals(mac, license.getMac())) {
                LicensingLogger
                        .logp(Level.SEVERE,
                                "Your license is bound to another machine (your MAC Address: {0}, license MAC Address: {1})",
                                new Object[] { mac, license.getMac() });
                license.status = "Your license is bound to another machine ("
                        + "your MAC Address: " + mac + ", "
                        + "license MAC Address: " + license.getMac() + ").";
                return false;
            }
        }

        // Check IP restriction
        final boolean hasIpRestriction = !"-".equals(license.getIp());
        if (hasIpRestriction) {
            restrictionOnHost = true;
            final String ip;
            try {
                ip = Platform.getLocalHostAddress();
            } catch (UnknownHostException e) {
                LicensingLogger.log(Level.SEVERE, "Unable to obtain Ip because of UnknownHostException", e);
                license.status = "Unable to obtain Ip because of UnknownHostException";
                return false;
            }
            if (!ip.equals(license.getIp())) {
                LicensingLogger
                        .logp(Level.SEVERE,
                                "Your license is bound to another machine (your IP Address: {0}, license IP Address: {1})",
                                new Object[] { ip, license.getIp() });
                license.status = "Your license is bound to another machine ("
                        + "your IP Address: " + ip + ", "
                        + "license IP Address: " + license.getIp() + ").";
                return false;
            }
        }

        // Check host name restriction
        final boolean hasHostnameRestriction = !"-".equals(license.getHostname());
        if (hasHostnameRestriction) {
            restrictionOnHost = true;
            final String hostname;
            try {
                hostname = Platform.getLocalHostName();
            } catch (UnknownHostException e) {
                LicensingLogger.log(Level.SEVERE, "Unable to obtain Hostname because of UnknownHostException", e);
                license.status = "Unable to obtain Hostname because of UnknownHostException";
                return false;
            }
            if (!hostname.equalsIgnoreCase(license.getHostname())) {
                LicensingLogger
                        .logp(Level.SEVERE,
                                "Your license is bound to another machine (your hostname: {0}, license hostname: {1})",
                                new Object[] { hostname, license.getHostname() });
                license.status = "Your license is bound to another machine ("
                        + "your hostname: " + hostname + ", "
                        + "license hostname: " + license.getHostname() + ").";
                return false;
            }
        }

        // Check cores restriction
        if(license.getCpuCount() > 0 && cpuCount > license.getCpuCount()) {
            LicensingLogger.logp(Level.SEVERE, "The license is limited to {0} cores which is less than the number of cores in the server: {1}. Please contact IxdaRo support team.", new Object[]{license.getCpuCount(), cpuCount});
            String status = "The number of cores allowed by the license is not enough to operate on this server." + LicensingUtil.NEW_LINE;
            status += "Cores allowed by the license: " + license.getCpuCount() + LicensingUtil.NEW_LINE;
            status += "Cores in the server: " + cpuCount + LicensingUtil.NEW_LINE;
            status += "Please contact the IxdaRo support team.";
            license.status = status;
                return false;
        }

        // (not an on-demand license) and no valid restriction and not cloudEnabled
        if(!license.isOnDemand() && (!license.isCloudEnabled() && !restrictionOnHost || license.getCpuCount() <= 0 || license.getEndDate() <= 0L)) {
            LicensingLogger.log(Level.SEVERE, "The license is not valid due to bad restrictions. Please contact IxdaRo support team.");
            String status = "The license is not valid due to violated restrictions." + LicensingUtil.NEW_LINE;
            status += "Please contact the IxdaRo support team.";
            license.status = status;
            return false;
        }

        return true;
    }
    
    /**
     * Check with On-Demand licensing server that:
     * <ul><li>The server is set in the {@link #license}</li>
     * <li>The server is reachable</li>
     * <li>The server accepts the usage notification</li>
     * </ul>
     * On success, the scheduler notifying the usage regularly is started.
     * 
     * @param cloudProvider the cloud provider or {@code null} if not on the cloud.
     * @param cloudId the current cloud id or {@code null} if not on the cloud.
     */
    private boolean verifyLicenseOnDemandInit(String cloudProvider, String cloudId) {
        final String endpointURL;
        // An unrecognized server name throws instead of returning false. The exception leaves
        // verifyLicense() through the caller, so the initial check runs again on the next call.
        switch (license.getOnDemandLicenseServer()) {
          case "AWS_EU_WEST_1_TEST":
            endpointURL = "https://eu-west-1-licensing.vendor.example/test/licensing-v0";
            break;
          case "AWS_EU_WEST_1_UAT":
            endpointURL = "https://eu-west-1-licensing.vendor.example/uat/licensing-v0";
            break;
          case "AWS_EU_WEST_1_PROD":
            endpointURL = "https://eu-west-1-licensing.vendor.example/prod/licensing-v0";
            break;
          case "AVInvalidUrlCode":
            endpointURL = "https://vendor.example/invalidurlfortest";
            break;
          default:
            throw new IxdaRoRuntimeException("Unsupported / unrecognized license server : " + license.getOnDemandLicenseServer());
        }
        ILicenseServerNotifier licenseServerNotifier;
        try {
            licenseServerNotifier = licenseServerNotifierFactory.createLicenseServerNotifier(
                license,
                cpuCount,
                endpointURL,
                cloudProvider,
                cloudId
            );
        } catch (InvalidKeySpecException ex) {
            license.status = "Unable to check license server for initial check because of an encryption issue.";
            LicensingLogger.log(Level.SEVERE, license.getLicenseStatus(), ex);
            return false;
        }

      // The deadline is set at the first failure: failure time plus 20 minutes. Sleeps start at 15
      // s and double each time, and a retry is made only if the failure time plus the next sleep
      // is before the deadline. With instant failures from t=0, the sleeps are 15, 30, 60, 120,
      // 240 and 480 s. At t=945 s a 960 s sleep would pass 1200 s, so the check gives up after
      // seven attempts.
      try {
        long maxInstantForRetry = -1;
        long sleepBeforeRetry = 0;
        while (true) {
          try {
            // This field is written before any scheduler exists; verifyLicenseIncr and the
            // background job both read it.
            onDemandLicenseError = licenseServerNotifier.notifyUsage();
            if (!onDemandLicenseError.isPresent()) {
              LicensingLogger.log(Level.INFO, "Connection to license server succeeded.");
              // The scheduler is created only after a successful first notification. Its thread is
              // a daemon, so it does not keep the JVM alive.
              scheduler = new NotifyingScheduler(new BackgroundJobLicenseServerNotifier(this, licenseServerNotifier, toleranceDelay()));
              Thread schedulerThread = new Thread(scheduler, SCHEDULER_THREAD_NAME);
              schedulerThread.setDaemon(true);
              schedulerThread.start();
              return true;
            } else {
              license.status = onDemandLicenseError.get();
              return false;
            }
          } catch (IOException | RecoverableLicensingException e) {
            long exceptionCatchTime = timeSupplier.currentTimeMillis();
            license.status =  "Unable to contact license server for initial check. Will keep trying.";
            if (maxInstantForRetry == -1L) {
              maxInstantForRetry = exceptionCatchTime + toleranceDelay();
            }
            if (sleepBeforeRetry == 0L) {
              sleepBeforeRetry = 15000; // 15 seconds
            }
            if (exceptionCatchTime + sleepBeforeRetry < maxInstantForRetry) {
              // Sleeps under 60 s are shown in seconds and longer ones in whole minutes; 120000 ms
              // shows as "2 minutes.".
              String formattedDuration = sleepBeforeRetry / 1000 < 60? sleepBeforeRetry / 1000 + " seconds." : sleepBeforeRetry / 60000 + " minutes.";
              LicensingLogger.log(Level.WARNING, "Unable to contact license server for initial check. Retry in " + formattedDuration, e);
              timeSupplier.sleep(sleepBeforeRetry);
              sleepBeforeRetry = sleepBeforeRetry * 2;
            } else {
              license.status = "Unable to contact license server for initial check. Retrying failed.";
              return false;
            }
          }
        }
      } catch (GeneralSecurityException e) {
        license.status = "Unable to check license server for initial check because of a security issue.";
        LicensingLogger.log(Level.SEVERE, license.getLicenseStatus(), e);
        return false;
      } catch (InterruptedException e) {
        // interrupted while sleeping before a retry
        license.status = "Unable to check license server for initial check - retry was interrupted.";
        LicensingLogger.log(Level.SEVERE, license.getLicenseStatus());
        return false;
      }
    }


    /**
     * Verifies what needs to be regularly checked for the already loaded/activated {@link #license}.
     * <ul><li>If not on-demand {@link #license}, we check the end date of the {@link #license}</li>
     * <li>If on-demand {@link #license}, that the {@link BackgroundJobLicenseServerNotifier} ran properly</li>
     * </ul>
     */
    private boolean verifyLicenseIncr() {
        // A failed initial check stays failed without rechecking until reset() reruns it.
        if (!initCheckResult) {
            return false;
        }
        boolean licenseOnDemand = license.isOnDemand();
        // After the initial check, a non on-demand license has only its end date rechecked; host
        // and core restrictions are not checked again.
        if (!licenseOnDemand) {
            long currentTime = timeSupplier.currentTimeMillis();
            if (currentTime > license.getEndDate()) {
                LicensingLogger.log(Level.SEVERE, "Your license has expired, please contact IxdaRo to have a new one");
                license.status = "Your license has expired: system date ("
                  + DATE_FORMATTER.format(Instant.ofEpochMilli(currentTime))
                        + ") is after end date ("
                  + DATE_FORMATTER.format(Instant.ofEpochMilli(license.getEndDate()))
                        + ")." + LicensingUtil.NEW_LINE + "Please contact IxdaRo.";
                return false;
            }
            return true;
        } else {
            if (scheduler.isStopped()) {
                license.status = "The notification of usage to the license server has been stopped.";
                return false;
            }
            // No status is set here, because the background job or the scheduler already stored
            // the message when it set the error.
            if (this.onDemandLicenseError.isPresent()) {
                return false;
            }
            // Late means the current notification cycle started more than two periods ago, that is
            // more than 10 minutes.
            if(scheduler.isLate()) {
                license.status = "The notification of usage to the license server is running late."
                        + LicensingUtil.NEW_LINE + "Please check that your server has enough resources.";
                return false;
            }
        }
        return true;
    }

    /**
     * Stop the scheduler that notify regularly the usage to the on-demand licensing server.
     * 
     */
    void stopScheduler() {
      if (this.scheduler != null) {
        this.scheduler.stop();
        this.scheduler = null;
      }
    }

    @Override
    public void close() throws Exception {
      stopScheduler();
    }

    /**
     * This method logs the information of this Context one time only, through {@link LicensingInternal#LOGGER}.
     */
    public void logLicenseInfoOnce() {
      // The 30-day warning reads the system clock through Instant.now(), not timeSupplier.
      Runnable logAction = () -> {
        LicensingLogger.log(Level.INFO, this + LicensingUtil.NEW_LINE + getLicense().toString() + LicensingUtil.NEW_LINE + "ActivePivot Version: 6.0.13-sb3-20240322-140748-4eef57ce");
        if(new Date(getLicense().getEndDate()).toInstant().isBefore(Instant.now().plus(30, ChronoUnit.DAYS))) {
          LicensingLogger.log(Level.WARNING, "The currently loaded license is set to expire in " + Instant.now().until(new Date(getLicense().getEndDate()).toInstant(), ChronoUnit.DAYS) + " days. Consider using a new one.");
        }
      };
      LicensingInternal.LOGGER.logLicenseInfoOnce(logAction);
    }

    /**
     * @return Information on the current platform for logging purposes.
     */
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("\n*************** Platform Information *****************");
      sb.append("\nSystem Time: ").append(DATE_FORMATTER.format(Instant.ofEpochMilli(timeSupplier.currentTimeMillis())));
      sb.append("\nNumber of Processors: ").append(cpuCount);
      sb.append("\nMAC address: ").append(LicensingUtil.getMac());
      sb.append("\nIP address: ").append(LicensingUtil.getIp());
      sb.append("\nHostname: ").append(LicensingUtil.getHostname());
      sb.append("\n******************************************************");
      return sb.toString();
    }

    /**
     * Get the {@link #licenseManager}.
     * @return the {@link #licenseManager}
     */
    ILicenseManager getLicenseManager() {
        return licenseManager;
    }
    
    /**
     * Runnable that notifies the usage of the license to the AV on-demand license server.
     *
     */
    static final class BackgroundJobLicenseServerNotifier implements Runnable {

      private final LicenseContext parentLicenseContext;
      private final ILicenseServerNotifier licenseServerNotifier;
      private final long toleranceDelay;

      /**
       * This is the start of the current session. A network failure within toleranceDelay of it
       * invalidates the license at once.
       */
      private long initialSuccessfulNotificationTimestamp;
      /**
       * The timestamp for the discovery of the beginning of an on-demand licensing network failure.
       * It is empty when there is no ongoing network failure.
       */
      private Optional<Long> lastNetworkFailureStartTimestamp;

      private BackgroundJobLicenseServerNotifier(LicenseContext parentLicenseContext, ILicenseServerNotifier licenseServerNotifier, long toleranceDelay) {
        this.initialSuccessfulNotificationTimestamp = parentLicenseContext.timeSupplier.currentTimeMillis();
        this.lastNetworkFailureStartTimestamp = Optional.empty();
        this.parentLicenseContext = parentLicenseContext;
        this.licenseServerNotifier = licenseServerNotifier;
        this.toleranceDelay = toleranceDelay;
      }


      @Override
      public void run() {
        // This is captured before notifying, so a success that follows an invalidation can be
        // recognized and start a new session.
        boolean licenseWasInvalidated = parentLicenseContext.onDemandLicenseError.isPresent();
        try {
          parentLicenseContext.onDemandLicenseError = licenseServerNotifier.notifyUsage();
          if (!parentLicenseContext.onDemandLicenseError.isPresent()) { //notification succeeded
            LicensingLogger.log(Level.INFO, "Usage notification to license server succeeded.");
            if (lastNetworkFailureStartTimestamp.isPresent()) { //Revive possible
              parentLicenseContext.license.status = "License loaded and tested successfully.";
              lastNetworkFailureStartTimestamp = Optional.empty();
            }
            // Refreshing the session and the timestamp means the short-session rule applies again
            // after a revival.
            if(licenseWasInvalidated) {
              // revived after an invalidation: start a new session
              licenseServerNotifier.refreshSessionId();
              initialSuccessfulNotificationTimestamp = parentLicenseContext.timeSupplier.currentTimeMillis();
              lastNetworkFailureStartTimestamp = Optional.empty();
            }
          } else { //the remote server denied the license notification
            parentLicenseContext.license.status = parentLicenseContext.onDemandLicenseError.get();
            LicensingLogger.log(Level.SEVERE, parentLicenseContext.license.getLicenseStatus());
          }
        } catch (IOException | RecoverableLicensingException e) {
          long currentTimestamp = parentLicenseContext.timeSupplier.currentTimeMillis();
          if (!lastNetworkFailureStartTimestamp.isPresent()) {
            //This is the start of the network failure
            parentLicenseContext.license.status = "Unable to check license on the distant server.";
            lastNetworkFailureStartTimestamp = Optional.of(currentTimestamp);
          }
          // Example with the 20-minute tolerance and a session started at t=0. A failure at t=10
          // min invalidates at once. A failure that begins at t=30 min invalidates at the first
          // failing run after t=50 min.
          boolean ranNotLongEnough = currentTimestamp - initialSuccessfulNotificationTimestamp < toleranceDelay;
          boolean tooLongFailure = currentTimestamp - lastNetworkFailureStartTimestamp.get() > toleranceDelay;
          if (ranNotLongEnough || tooLongFailure) {
            // The license is considered invalid, but we could still revive it.
            LicensingLogger.log(Level.SEVERE, parentLicenseContext.license.getLicenseStatus() + " License is considered invalid.", e);
            // An existing error, such as a server denial, is kept rather than replaced by the
            // network message.
            if(!parentLicenseContext.onDemandLicenseError.isPresent()) {
              parentLicenseContext.onDemandLicenseError = Optional.of(parentLicenseContext.license.status);
            }
          } else {
            LicensingLogger.log(Level.WARNING, parentLicenseContext.license.getLicenseStatus() + " License is temporarily still considered valid, will retry connecting to the license service.", e);
          }
        } catch (GeneralSecurityException e) {
          // NotifyingScheduler.run does not catch this, so it ends the notification thread.
          throw new IxdaRoRuntimeException(e);
        }
      }
    }

    /**
     * Class in charge of scheduling the usage notification.
     */
    static final class NotifyingScheduler implements Runnable {

      private final BackgroundJobLicenseServerNotifier notifier;
      /**
       * Five minutes is 300,000 ms.
       */
      static final long NOTIFICATION_PERIOD = 1000L * 60 * 5; // 5 MINUTES
      /**
       * The value -1 means run() has not started; isLate() reports false until then.
       */
      private volatile long startTime = -1;
      private Thread runningThread;
      private volatile boolean stopped = false;

      private NotifyingScheduler(BackgroundJobLicenseServerNotifier notifier) {
        this.notifier = notifier;
      }

      /**
       * The flag is set before the lock is taken. run() checks it under the same lock before
       * registering its thread, so a stop that races with startup is either seen by run() or finds
       * the thread to interrupt.
       */
      public void stop() {
        stopped = true;
        Thread runner;
        synchronized (this) {
          runner = this.runningThread;
          if (runner != null) {
            this.runningThread = null;

          }
        }
        if (runner != null) {
          // The interrupt wakes the thread from its sleep. Its catch block then marks the
          // on-demand license as errored, so verifyLicenseIncr fails afterwards.
          runner.interrupt();
          try {
            runner.join(Duration.ofMinutes(1L).toMillis(), 0);
          } catch (InterruptedException e) {
            // The caller's interrupt flag is restored before the wrapped exception is thrown.
            Thread.currentThread().interrupt();
            throw new IxdaRoRuntimeException("Interrupted while waiting for the License to stop", e);
          }
          if (runner.isAlive()) {
            LicensingLogger.log(Level.WARNING, "The License notification thread is still alive 1 minute after asking for its termination");
          } else {
            LicensingLogger.log(Level.FINE, "The License notification thread properly stopped.");
          }
        } else {
          LicensingLogger.log(Level.FINE, "The License notification was already stopped.");
        }
      }

      @Override
      public void run() {
        ITimeSupplier timeSupplier = this.notifier.parentLicenseContext.timeSupplier;
        // startTime is set before the first sleep, so lateness is measured from thread start. The
        // first background notification comes one period after the initial check succeeded.
        startTime = timeSupplier.currentTimeMillis();
        synchronized (this) {
          if (isStopped()) {
            return;
          }
          runningThread = Thread.currentThread();
        }
        try {
          timeSupplier.sleep(NOTIFICATION_PERIOD);
          while (!isStopped()) {
            startTime = timeSupplier.currentTimeMillis();
            notifier.run();
            if(isStopped()) {
              break;
            }
            // The sleep is shortened by the time spent notifying to keep a five-minute cadence. A
            // notification taking 40 s leads to a 260 s sleep; one taking longer than a period
            // runs the next one without sleeping.
            long timeSpent = timeSupplier.currentTimeMillis() - startTime;
            long sleepTime = NOTIFICATION_PERIOD - timeSpent;
            if(sleepTime > 0) {
              timeSupplier.sleep(sleepTime);
            }
          }
        } catch (InterruptedException ex) {
          // license may already be null here if reset() cleared it.
          IxdaRoLicense license = this.notifier.parentLicenseContext.license;
          if (license != null) {
            license.status = "Notifications to the licensing server have been interrupted.";
          }
          this.notifier.parentLicenseContext.onDemandLicenseError = Optional.of("Notifications to the licensing server have been interrupted.");
          Thread.currentThread().interrupt();
        }
        synchronized (this) {
          runningThread = null;
        }
      }

      private boolean isLate() {
        if (startTime == -1L) {
          return false;
        }
        long timeSinceLastNotification =
                this.notifier.parentLicenseContext.timeSupplier.currentTimeMillis() - startTime;
        return timeSinceLastNotification > NOTIFICATION_PERIOD * 2;
      }

      private boolean isStopped() {
        return stopped;
      }
    }
}
