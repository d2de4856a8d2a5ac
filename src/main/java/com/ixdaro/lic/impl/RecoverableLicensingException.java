/*
 * Checked exception that carries only a message, with no cause attached.
 */
package com.ixdaro.lic.impl;

class RecoverableLicensingException extends Exception {

    private static final long serialVersionUID = 1385585591011658954L;

    RecoverableLicensingException(final String message) {
        super(message);
    }
}
