/*
 * Empty open base shared by the strategy input and output classes.
 */
package com.oplus.oss.common.ai.strategy

open class StrategyData {
}
