package com.ixdaro.fwk;

/**
 * Runtime exception to be raised if an error occurs caused by a parsing operation between two
 * entities (e.g. query, filter, etc.)
 *
 *
 */
public class IxdaRoParsingException extends IxdaRoRuntimeException {

  /**
   * Parsing error identifier. This is an enum associated with parsing error constraints, such as
   * key mismatch, missing value, malformed references.... Only the UNDEFINED enum item corresponds
   * to a general parsing error.
   */
  public enum ParsingExceptionType {
    /** General application-defined exception (catch all exception) */
    UNDEFINED,
    /** Date format parsing exception */
    DATE_FORMAT,
    /** Vector-component count parsing exception */
    VECTOR_SIZE,
    /** Vector-component type parsing exception */
    VECTOR_FORMAT,
    /** Generic formatting exception. */
    FORMAT
  }

  /** Exception type associated with this instance */
  protected final ParsingExceptionType type;

  /**
   * Variable number of (optional) named annotations associated with this exception, stored as an
   * array of Objects. This may typically include field names, entity references and parsing
   * specifications
   */
  protected final Object[] annotations;

  /**
   * General IxdaRoParsingException
   *
   * @param message from the inheritance chain
   * @param cause from the inheritance chain
   * @param type general parsing exception type
   * @param annotations of this Exception instance
   */
  public IxdaRoParsingException(
      final String message,
      final Throwable cause,
      final ParsingExceptionType type,
      final Object... annotations) {
    // Type and annotations are assigned after super, so they are set even when the message or
    // cause is null.
    super(message, cause);

    this.type = type;
    // The varargs array is stored as passed. Calling with no annotations gives an empty array, and
    // passing an explicit null array stores null.
    this.annotations = annotations;
  }

  /**
   * General IxdaRoParsingException without inheritance chain.
   *
   * @param message from this Exception itself
   * @param type general parsing exception type
   * @param annotations of this Exception instance
   */
  public IxdaRoParsingException(
      final String message,
      final ParsingExceptionType type,
      final Object... annotations) {
    // There is no cause, so getCause returns null unless initCause is called later.
    super(message);

    this.type = type;
    this.annotations = annotations;
  }

  /**
   * General IxdaRoParsingException without inheritance chain.
   *
   * @param cause from the inheritance chain
   * @param type general parsing exception type
   * @param annotations of this Exception instance
   */
  public IxdaRoParsingException(
      final Throwable cause,
      final ParsingExceptionType type,
      final Object... annotations) {
    // With only a cause, Throwable derives the message from cause.toString(), or leaves it null
    // when the cause is null.
    super(cause);

    this.type = type;
    this.annotations = annotations;
  }

  /**
   * getType
   *
   * Returns the ParsingExceptionType associated with this exception
   *
   * @return ParsingExceptionType
   */
  public ParsingExceptionType getType() {
    return type;
  }

  /**
   * getAnnotations
   *
   * Returns the specification of this parsing exception as an array of Objects. This may
   * typically include field names, entity references and parsing specifications.
   *
   * @return Object array
   */
  public Object[] getAnnotations() {
    // This returns the stored array itself, not a copy, so changes made by a caller are visible to
    // every later reader.
    return annotations;
  }
}
