/*
 * Unchecked exception carrying a message and an integer code, with no added behavior.
 */
package com.search.queryparser.exception;

public class SegmentException extends AbstractException {

  public SegmentException(String message, int errorCode) {
    super(message, errorCode);
  }
}
