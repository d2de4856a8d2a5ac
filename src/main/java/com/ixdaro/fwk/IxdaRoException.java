package com.ixdaro.fwk;

import com.syvirel.fwk.util.MessageUtil;

/**
 * Base Checked Exception
 *
 *
 */
public class IxdaRoException extends Exception {

  /**
   * Serial version identifier for Java serialization. It has the same value as the one in
   * IxdaRoRuntimeException.
   */
  private static final long serialVersionUID = 5483546409851082682L;


  /**
   * Default constructor <Br>
   *
   * @see java.lang.Exception
   */
  public IxdaRoException() {
    super();
  }

  /**
   * Constructor <Br>
   *
   * @param message Exception message <Br>
   * @param cause Exception cause <Br>
   * @see java.lang.Exception
   */
  public IxdaRoException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * Constructor <Br>
   *
   * @param message Exception message <Br>
   * @see java.lang.Exception
   */
  public IxdaRoException(final String message) {
    super(message);
  }

  /**
   * Constructor <Br>
   *
   * @param cause Exception cause <Br>
   * @see java.lang.Exception
   */
  public IxdaRoException(final Throwable cause) {
    super(cause);
  }

  /**
   * Constructor relying on the FWK message util <Br>
   *
   * @param exception Encapsulated exception <Br>
   * @param messageKey Message key <Br>
   *        <Pre> The message will be a located string with key "messageKey" in namespace : fwk </Pre>
   *        <Br>
   *        <Pre> This message can be parameterised: {0}, {1}... </Pre>
   *        <Br>
   * @param parameters Message associated parameters <Br>
   * @see com.syvirel.fwk.util.MessageUtil
   */
  public IxdaRoException(
      final Throwable exception,
      final String messageKey,
      final Object... parameters) {
    // The message is resolved through MessageUtil from messageKey, and {0}, {1} placeholders are
    // filled from the parameters in order. The wrapped exception becomes the cause.
    super(MessageUtil.formMessage(messageKey, parameters), exception);
  }

  /**
   * Constructor relying on the FWK message util
   *
   * @param messageKey Message key <Br>
   *        <Pre> The message will be a located string with key "messageKey" in namespace : fwk </Pre>
   *        <Br>
   *        <Pre> This message can be parameterised: {0}, {1}... </Pre>
   *        <Br>
   * @param parameters Message associated parameters <Br>
   * @see com.syvirel.fwk.util.MessageUtil
   */
  public IxdaRoException(final String messageKey, final Object... parameters) {
    // With this overload, a single String argument binds to (String) rather than to this varargs
    // form. Callers must pass parameters explicitly to get key lookup.
    super(MessageUtil.formMessage(messageKey, parameters));
  }

}
