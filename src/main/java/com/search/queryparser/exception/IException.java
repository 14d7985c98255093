/*
 * Contract for exceptions that can report an integer error code.
 */
package com.search.queryparser.exception;

public interface IException {
    int toErrorCode();
}
