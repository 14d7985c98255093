package com.oplus.oss.enginecore.searchengine.validate;

/**
 * Filter the ids and validate it.
 */
public interface SearchValidator {

    /**
     * If the given id is valid.
     */
    boolean isValid(final int id);
}
