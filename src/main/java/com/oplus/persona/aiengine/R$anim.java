/*
 * Holds integer ids for transition animations; each is passed to AnimationUtils.loadAnimation, or
 * as the enter or exit argument of overridePendingTransition.
 */
package com.oplus.persona.aiengine;

public final class R$anim {
    public static final int enter_from_left = 2130772052;

    public static final int enter_from_right = 2130772053;

    public static final int exit_to_left = 2130772054;

    public static final int exit_to_right = 2130772055;

    /**
     * Private so the class is never instantiated and only serves as a namespace for its constants.
     */
    private R$anim() {}
}
