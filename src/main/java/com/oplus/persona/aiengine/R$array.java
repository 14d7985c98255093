/*
 * Holds integer ids of array resources. Each is read through Resources with getStringArray,
 * getIntArray or obtainTypedArray, and a TypedArray obtained this way must be recycled after use.
 */
package com.oplus.persona.aiengine;

public final class R$array {
    public static final int class_activity_clean = 2130903041;

    public static final int class_activity_power_manager = 2130903042;

    public static final int class_horae_descriptor = 2130903043;

    public static final int class_oiface_descriptor = 2130903044;

    public static final int class_receiver_media = 2130903045;

    /**
     * The values jump between entries, so an id can't be computed from a neighbour's number;
     * always refer to the named constant.
     */
    public static final int package_name_soloop = 2130903060;

    public static final int service_oiface = 2130903061;

    private R$array() {}
}
