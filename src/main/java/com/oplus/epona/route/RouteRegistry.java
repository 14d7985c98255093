package com.oplus.epona.route;

/**
 * Declares an empty registry class with no fields or methods.
 */
public class RouteRegistry {
}
