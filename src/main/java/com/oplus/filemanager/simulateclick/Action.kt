/*
 * Holds one step of a simulated-click script, read from data through the Gson @SerializedName
 * keys. A step carries widget lookup criteria (ids, text, types, index, parent and scrollable
 * parent), gesture coordinates, input text, and timing values. Five timing values are kept raw
 * from their constructor parameters and read through getters that replace a negative raw value
 * with the constructor default, so a negative number in the data behaves like the default.
 * actionPrevious nests further Action objects, so equals, hashCode and toString recurse into that
 * list. Several fields are var, and the clear methods reset them in place after parsing.
 */
package com.oplus.filemanager.simulateclick

import android.view.accessibility.AccessibilityNodeInfo
import com.google.gson.annotations.SerializedName

/**
 * handleTime, waitTime, clickGestureDelay, clickGestureWait and scrollParentDelay are plain
 * parameters, not properties. Each is copied into a private raw field, so its public name is free
 * for the fallback getter of the same name.
 */
class Action(
    @SerializedName("action_input")
    var actionInput: String? = null,
    @SerializedName("action_id")
    val actionId: String? = null,
    @SerializedName("child_widget_id")
    val childWidgetId: String? = null,
    @SerializedName("child_widget_text")
    var childWidgetText: String? = null,
    @SerializedName("child_widget_type")
    val childWidgetType: String? = null,
    @SerializedName("contentBack")
    var contentBack: String? = null,
    @SerializedName("endX")
    val endX: Float = 0F,
    @SerializedName("endY")
    val endY: Float = 0F,
    @SerializedName("fresh_time")
    val freshTime: Long = 0L,
    @SerializedName("fromX")
    val fromX: Float = 0F,
    @SerializedName("fromY")
    val fromY: Float = 0F,
    handleTime: Long = 50,
    @SerializedName("input_method")
    var inputMethod: List<Int>? = null,
    @SerializedName("isShowDialog")
    val showDialog: Boolean = false,
    @SerializedName("itemCheckType")
    val itemCheckType: String? = null,
    @SerializedName("match_rules")
    val matchRules: String? = null,
    @SerializedName("node_direct")
    val nodeDirect: String? = null,
    @SerializedName("parent_widget_id")
    val parentWidgetId: String? = null,
    @SerializedName("parent_widget_type")
    val parentWidgetType: String? = null,
    @SerializedName("scrollable_parent_widget_type")
    val scrollableParentWidgetType: String? = null,
    @SerializedName("scrollable_parent_widget_id")
    val scrollableParentWidgetId: String? = null,
    @SerializedName("scrollable_parent_widget_text")
    val scrollableParentWidgetText: String? = null,
    @SerializedName("queryStep")
    var queryStep: String? = null,
    @SerializedName("selectIndex")
    var selectIndex: String? = null,
    @SerializedName("action_select")
    var actionSelect: String? = null,
    @SerializedName("skip_time")
    var skipTime: Long = 0L,
    waitTime: Long = 0,
    @SerializedName("widget_id")
    val widgetId: String? = null,
    @SerializedName("widget_id_list")
    val widgetIdList: List<String>? = null,
    @SerializedName("widget_txt")
    var widgetText: String? = null,
    @SerializedName("widget_index")
    val widgetIndex: List<Int>? = null,
    @SerializedName("widget_type")
    val widgetType: String? = null,
    @SerializedName("widget_contains_actions")
    val widgetContainsActions: Set<AccessibilityNodeInfo.AccessibilityAction>? = null,
    @SerializedName("action_type")
    val actionType: String? = null,
    @SerializedName("action_previous")
    var actionPrevious: List<Action>? = null,
    @SerializedName("isInWeb")
    val isInWeb: Boolean = false,
    @SerializedName("child_check_text")
    val childCheckText: Boolean = false,
    @SerializedName("fail_time")
    var failTime: Long = 5000L,
    @SerializedName("origin_input")
    var originInput: String? = null,
    @SerializedName("find_widget_by_txt_directly")
    val findWidgetByTxtDirectly: Boolean = true,
    @SerializedName("only_find_no_id_widget_by_txt")
    val onlyFindNoIdWidgetByTxt: Boolean = false,
    clickGestureDelay: Long = 500L,
    clickGestureWait: Long = 200L,
    scrollParentDelay: Long = 200L,
) {

    // Values as configured; the getters below fall back to the defaults when a value is negative.
    @SerializedName("handle_time")
    private val rawHandleTime: Long = handleTime

    // The key is spelled exactly as written here, so data must use this spelling for the wait time
    // to be read. The getter's fallback equals the constructor default of 0, so any negative value
    // acts as no wait.
    @SerializedName("waite_time")
    private val rawWaitTime: Long = waitTime

    // Read through clickGestureDelay, which replaces a negative value with 500.
    @SerializedName("click_gesture_delay")
    private val rawClickGestureDelay: Long = clickGestureDelay

    // Read through clickGestureWait, which replaces a negative value with 200.
    @SerializedName("click_gesture_wait")
    private val rawClickGestureWait: Long = clickGestureWait

    // Read through scrollParentDelay, which replaces a negative value with 200.
    @SerializedName("scroll_parent_delay")
    private val rawScrollParentDelay: Long = scrollParentDelay

    // Zero and positive values pass through unchanged; only a negative one is replaced. For
    // example, raw -1 reads as 50, while raw 0 reads as 0.
    val handleTime: Long
        get() {
            return if (rawHandleTime >= 0L) rawHandleTime else 50L
        }

    // For example, raw -3 reads as 0 and raw 1500 reads as 1500.
    val waitTime: Long
        get() {
            return if (rawWaitTime >= 0L) rawWaitTime else 0L
        }

    // For example, raw -10 reads as 500 and raw 300 reads as 300.
    val clickGestureDelay: Long
        get() {
            return if (rawClickGestureDelay >= 0L) rawClickGestureDelay else 500L
        }

    // For example, raw -1 reads as 200 and raw 0 stays 0.
    val clickGestureWait: Long
        get() {
            return if (rawClickGestureWait >= 0L) rawClickGestureWait else 200L
        }

    // For example, raw -1 reads as 200 and raw 50 stays 50.
    val scrollParentDelay: Long
        get() {
            return if (rawScrollParentDelay >= 0L) rawScrollParentDelay else 200L
        }

    // Afterwards this action compares unequal to one holding an empty list, because equals treats
    // null and an empty list as different.
    fun clearActionPrevious() {
        this.actionPrevious = null
    }

    // This sets an empty string, not null, so the cleared action still differs in equals and
    // hashCode from one whose contentBack was never set.
    fun clearContentBack() {
        this.contentBack = ""
    }

    // queryStep takes part in equals and hashCode, so clearing it changes both results for this
    // instance.
    fun clearQueryStep() {
        this.queryStep = null
    }

    // Compares every stored value, including the five raw timing fields rather than their getters.
    // Two actions with raw handle times -1 and -5 are therefore unequal, even though both read 50.
    // Because several fields are var, equality can change after an instance is put into a hashed
    // collection.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Action) return false

        if (actionInput != other.actionInput) return false
        if (actionId != other.actionId) return false
        if (childWidgetId != other.childWidgetId) return false
        if (childWidgetText != other.childWidgetText) return false
        if (childWidgetType != other.childWidgetType) return false
        if (contentBack != other.contentBack) return false
        // Float.compareTo treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        // hashCode uses the float bit pattern, which keeps the two methods consistent.
        if (endX.compareTo(other.endX) != 0) return false
        if (endY.compareTo(other.endY) != 0) return false
        if (freshTime != other.freshTime) return false
        if (fromX.compareTo(other.fromX) != 0) return false
        if (fromY.compareTo(other.fromY) != 0) return false
        // Compares the raw value, so negative values that map to the same getter result still
        // differ.
        if (rawHandleTime != other.rawHandleTime) return false
        if (inputMethod != other.inputMethod) return false
        if (showDialog != other.showDialog) return false
        if (itemCheckType != other.itemCheckType) return false
        if (matchRules != other.matchRules) return false
        if (nodeDirect != other.nodeDirect) return false
        if (parentWidgetId != other.parentWidgetId) return false
        if (parentWidgetType != other.parentWidgetType) return false
        if (scrollableParentWidgetType != other.scrollableParentWidgetType) return false
        if (scrollableParentWidgetId != other.scrollableParentWidgetId) return false
        if (scrollableParentWidgetText != other.scrollableParentWidgetText) return false
        if (queryStep != other.queryStep) return false
        if (selectIndex != other.selectIndex) return false
        if (actionSelect != other.actionSelect) return false
        if (skipTime != other.skipTime) return false
        if (rawWaitTime != other.rawWaitTime) return false
        if (widgetId != other.widgetId) return false
        if (widgetIdList != other.widgetIdList) return false
        if (widgetText != other.widgetText) return false
        if (widgetIndex != other.widgetIndex) return false
        if (widgetType != other.widgetType) return false
        if (widgetContainsActions != other.widgetContainsActions) return false
        if (actionType != other.actionType) return false
        // List equality calls Action.equals on each element in order, so nested actions are
        // compared recursively.
        if (actionPrevious != other.actionPrevious) return false
        if (isInWeb != other.isInWeb) return false
        if (childCheckText != other.childCheckText) return false
        if (failTime != other.failTime) return false
        if (originInput != other.originInput) return false
        if (findWidgetByTxtDirectly != other.findWidgetByTxtDirectly) return false
        if (onlyFindNoIdWidgetByTxt != other.onlyFindNoIdWidgetByTxt) return false
        if (rawClickGestureDelay != other.rawClickGestureDelay) return false
        if (rawClickGestureWait != other.rawClickGestureWait) return false
        if (rawScrollParentDelay != other.rawScrollParentDelay) return false

        return true
    }

    // Combines the same fields that equals checks, in the same order, multiplying by 31 at each
    // step; Int overflow simply wraps. A field added to equals must also be added here, or equal
    // actions could hash differently.
    override fun hashCode(): Int {
        var result = actionInput?.hashCode() ?: 0
        result = 31 * result + (actionId?.hashCode() ?: 0)
        result = 31 * result + (childWidgetId?.hashCode() ?: 0)
        result = 31 * result + (childWidgetText?.hashCode() ?: 0)
        result = 31 * result + (childWidgetType?.hashCode() ?: 0)
        result = 31 * result + (contentBack?.hashCode() ?: 0)
        // Float.hashCode hashes the bit pattern, so 0.0 and -0.0 hash differently, matching
        // compareTo in equals.
        result = 31 * result + endX.hashCode()
        result = 31 * result + endY.hashCode()
        result = 31 * result + freshTime.hashCode()
        result = 31 * result + fromX.hashCode()
        result = 31 * result + fromY.hashCode()
        result = 31 * result + rawHandleTime.hashCode()
        result = 31 * result + (inputMethod?.hashCode() ?: 0)
        result = 31 * result + showDialog.hashCode()
        result = 31 * result + (itemCheckType?.hashCode() ?: 0)
        result = 31 * result + (matchRules?.hashCode() ?: 0)
        result = 31 * result + (nodeDirect?.hashCode() ?: 0)
        result = 31 * result + (parentWidgetId?.hashCode() ?: 0)
        result = 31 * result + (parentWidgetType?.hashCode() ?: 0)
        result = 31 * result + (scrollableParentWidgetType?.hashCode() ?: 0)
        result = 31 * result + (scrollableParentWidgetId?.hashCode() ?: 0)
        result = 31 * result + (scrollableParentWidgetText?.hashCode() ?: 0)
        result = 31 * result + (queryStep?.hashCode() ?: 0)
        result = 31 * result + (selectIndex?.hashCode() ?: 0)
        result = 31 * result + (actionSelect?.hashCode() ?: 0)
        result = 31 * result + skipTime.hashCode()
        result = 31 * result + rawWaitTime.hashCode()
        result = 31 * result + (widgetId?.hashCode() ?: 0)
        result = 31 * result + (widgetIdList?.hashCode() ?: 0)
        result = 31 * result + (widgetText?.hashCode() ?: 0)
        result = 31 * result + (widgetIndex?.hashCode() ?: 0)
        result = 31 * result + (widgetType?.hashCode() ?: 0)
        result = 31 * result + (widgetContainsActions?.hashCode() ?: 0)
        result = 31 * result + (actionType?.hashCode() ?: 0)
        // Hashes nested actions recursively through each element's hashCode.
        result = 31 * result + (actionPrevious?.hashCode() ?: 0)
        result = 31 * result + isInWeb.hashCode()
        result = 31 * result + childCheckText.hashCode()
        result = 31 * result + failTime.hashCode()
        result = 31 * result + (originInput?.hashCode() ?: 0)
        result = 31 * result + findWidgetByTxtDirectly.hashCode()
        result = 31 * result + onlyFindNoIdWidgetByTxt.hashCode()
        result = 31 * result + rawClickGestureDelay.hashCode()
        result = 31 * result + rawClickGestureWait.hashCode()
        result = 31 * result + rawScrollParentDelay.hashCode()
        return result
    }

    // Prints the raw timing values, not the getter results, so a logged handleTime of -1 is used
    // as 50. Some labels differ from the property names (actionID, childOnlyCheckText). Nested
    // actions are printed recursively.
    override fun toString(): String {
        return "Action(actionInput=$actionInput, actionID=$actionId, childWidgetID=$childWidgetId, " +
                "childWidgetText=$childWidgetText, childWidgetType=$childWidgetType, contentBack=$contentBack, " +
                "endX=$endX, endY=$endY, freshTime=$freshTime, fromX=$fromX, fromY=$fromY, handleTime=$rawHandleTime, " +
                "inputMethod=$inputMethod, isShowDialog=$showDialog, itemCheckType=$itemCheckType, " +
                "matchRules=$matchRules, nodeDirect=$nodeDirect, parentWidgetId=$parentWidgetId, " +
                "parentWidgetType=$parentWidgetType, scrollableParentWidgetType=$scrollableParentWidgetType, " +
                "scrollableParentWidgetId=$scrollableParentWidgetId, scrollableParentWidgetText=$scrollableParentWidgetText, " +
                "queryStep=$queryStep, selectIndex=$selectIndex, actionSelect=$actionSelect, skipTime=$skipTime, " +
                "waitTime=$rawWaitTime, widgetID=$widgetId, widgetIDList=$widgetIdList, widgetText=$widgetText, " +
                "widgetIndex=$widgetIndex, widgetType=$widgetType, widgetContainsActions=$widgetContainsActions, " +
                "actionType=$actionType, actionPrevious=$actionPrevious, isInWeb=$isInWeb, " +
                "childOnlyCheckText=$childCheckText, failTime=$failTime, originInput=$originInput, " +
                "findWidgetByTxtDirectly=$findWidgetByTxtDirectly, onlyFindNoIdWidgetByTxt=$onlyFindNoIdWidgetByTxt, " +
                "clickGestureDelay=$rawClickGestureDelay, clickGestureWait=$rawClickGestureWait, " +
                "scrollParentDelay=$rawScrollParentDelay)"
    }

}
