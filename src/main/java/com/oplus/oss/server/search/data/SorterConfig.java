/*
 * Base sorter description mapped to the JSON keys name, order and field. Subclasses set a name and
 * encode their own settings in the field string.
 */
package com.oplus.oss.server.search.data;

import com.google.gson.annotations.SerializedName;

public class SorterConfig {
    @SerializedName("name")
    private String name;
    @SerializedName("order")
    private String order;
    @SerializedName("field")
    private String field;

    public SorterConfig() {

    }

    /**
     * Naming a sorter sets its order to "desc", while the no-arg constructor leaves all three
     * fields null.
     */
    public SorterConfig(String name) {
        this.name = name;
        order = "desc";
    }

    /**
     * Takes field first and then name, and still sets the order to "desc" through the name
     * constructor.
     */
    public SorterConfig(String field, String name) {
        this(name);
        this.field = field;
    }

    public String getField() {
        return field;
    }

    public String getName() {
        return name;
    }

    public String getOrder() {
        return order;
    }

    public SorterConfig setField(String field) {
        this.field = field;
        return this;
    }
}
