/*
 * Declares an open class with no members, so other classes can extend it.
 */
package com.oplus.oss.common.eventtrack

open class AIAskBaseEvent {

}
