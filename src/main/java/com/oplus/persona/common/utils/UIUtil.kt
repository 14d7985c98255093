package com.oplus.persona.common.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Toasts and fragment transactions of the persona screens.
 */
object UIUtil {

    fun showToast(text: String) {
        SmartToast.instance.show(text)
    }

    /**
     * Replaces the content of containerId with fragment; back returns to the previous one.
     */
    fun showFragment(activity: FragmentActivity, fragment: Fragment, tag: String, containerId: Int) {
        activity.supportFragmentManager.beginTransaction()
            .replace(containerId, fragment, tag)
            .addToBackStack(tag)
            .commit()
    }

    /**
     * Adds fragment into containerId; addToBackStack puts the transaction on the back stack.
     */
    fun addFragment(
        activity: FragmentActivity,
        fragment: Fragment,
        tag: String,
        containerId: Int,
        addToBackStack: Boolean
    ) {
        val transaction = activity.supportFragmentManager.beginTransaction().add(containerId, fragment, tag)
        if (addToBackStack) {
            transaction.addToBackStack(tag)
        }
        transaction.commit()
    }
}
