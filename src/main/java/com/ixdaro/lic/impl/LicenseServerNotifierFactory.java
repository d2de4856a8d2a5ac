/*
 * Builds license server notifiers from a license's id and public key, this host's name, IP and MAC
 * address, the JVM start time, and the CPU count, server URL and cloud details given by the
 * caller. The HTTP request handler comes from a supplier fixed at construction. The shared
 * instance uses the default handler, while the package-private constructor injects a given one.
 */
package com.ixdaro.lic.impl;

import com.ixdaro.lic.common.EncryptUtils;

import java.lang.management.ManagementFactory;
import java.security.spec.InvalidKeySpecException;
import java.util.Objects;
import java.util.function.Supplier;

final class LicenseServerNotifierFactory implements ILicenseServerNotifierFactory {

    static final LicenseServerNotifierFactory INSTANCE = new LicenseServerNotifierFactory();

    private final Supplier<IHttpRequestHandler> httpRequestHandlerSupplier;

    private LicenseServerNotifierFactory() {
        httpRequestHandlerSupplier = () -> HttpRequestHandler.INSTANCE;
    }

    LicenseServerNotifierFactory(final IHttpRequestHandler httpRequestHandler) {
        httpRequestHandlerSupplier = () -> httpRequestHandler;
    }

    @Override
    public ILicenseServerNotifier createLicenseServerNotifier(
            final IxdaRoLicense license,
            final int cpuCount,
            final String serverUrl,
            final String cloudProvider,
            final String cloudId
    ) throws InvalidKeySpecException {
        // The supplier is read on each call. A null public key fails fast with
        // NullPointerException before parsing, and an unparsable key raises
        // InvalidKeySpecException.
        return new LicenseServerNotifier(
                getHttpRequestHandlerSupplier().get(),
                serverUrl,
                license.getId(),
                cpuCount,
                LicensingUtil.getHostname(),
                LicensingUtil.getIp(),
                LicensingUtil.getMac(),
                ManagementFactory.getRuntimeMXBean().getStartTime(),
                cloudProvider,
                cloudId,
                EncryptUtils.parseRSAPublicKey(Objects.requireNonNull(license.getPublicKey())));
    }

    @Override
    public Supplier<IHttpRequestHandler> getHttpRequestHandlerSupplier() {
        return httpRequestHandlerSupplier;
    }
}
