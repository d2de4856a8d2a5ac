package com.ixdaro.fwk;

import com.syvirel.fwk.util.MessageUtil;

/**
 * Base Runtime Exception
 *
 *
 */
public class IxdaRoRuntimeException extends RuntimeException {

  /**
   * Serial version identifier. It has the same value as the checked IxdaRoException, but the
   * two classes are separate types.
   */
  private static final long serialVersionUID = 5483546409851082682L;

  /**
   * Default constructor <Br>
   * @see java.lang.Exception
   */
  public IxdaRoRuntimeException() {
    super();
  }

  /**
   * Constructor <Br>
   * @param message Exception message <Br>
   * @param cause Exception cause <Br>
   * @see java.lang.Exception
   */
  public IxdaRoRuntimeException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * Constructor <Br>
   * @param message Exception message <Br>
   * @see java.lang.Exception
   */
  public IxdaRoRuntimeException(final String message) {
    super(message);
  }

  /**
   * Constructor <Br>
   * @param cause Exception cause <Br>
   * @see java.lang.Exception
   */
  public IxdaRoRuntimeException(final Throwable cause) {
    super(cause);
  }

  /**
   * Constructor relying on the FWK message util <Br>
   * @param exception Encapsulated exception <Br>
   * @param messageKey Message key <Br>
   * <Pre>
   * The message will be a located string with key "messageKey" in namespace : fwk
   * </Pre><Br>
   * <Pre>
   * This message can be parameterised: {0}, {1}...
   * </Pre><Br>
   * @param parameters Message associated parameters <Br>
   * @see com.syvirel.fwk.util.MessageUtil
   */
  public IxdaRoRuntimeException(final Throwable exception,
          final String messageKey,
          final Object... parameters) {
    // The message key is resolved through MessageUtil with positional parameters, and the
    // exception is kept as the cause.
    super(
            MessageUtil.formMessage(messageKey, parameters),
            exception);
  }

  /**
   * Constructor relying on the FWK message util
   * @param messageKey Message key <Br>
   * <Pre>
   * The message will be a located string with key "messageKey" in namespace : fwk
   * </Pre><Br>
   * <Pre>
   * This message can be parameterised: {0}, {1}...
   * </Pre><Br>
   * @param parameters Message associated parameters <Br>
   * @see com.syvirel.fwk.util.MessageUtil
   */
  public IxdaRoRuntimeException(final String messageKey, final Object... parameters) {
    // A lone String argument selects the plain message constructor instead. The key lookup only
    // happens when parameters are passed.
    super(MessageUtil.formMessage(messageKey, parameters));
  }

}
