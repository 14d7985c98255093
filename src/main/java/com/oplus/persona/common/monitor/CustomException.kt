/*
 * Groups exception types; UnSupportTypeException is thrown when a monitor type has no builder.
 */
package com.oplus.persona.common.monitor

//声明exception
class CustomException {
     class UnSupportTypeException(message: String) : RuntimeException(message)
}
