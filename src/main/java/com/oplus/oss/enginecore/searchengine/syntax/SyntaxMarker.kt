/*
 * Declares an empty class with no members, state or behavior.
 */
package com.oplus.oss.enginecore.searchengine.syntax

class SyntaxMarker
