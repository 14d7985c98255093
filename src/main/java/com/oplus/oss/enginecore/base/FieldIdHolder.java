package com.oplus.oss.enginecore.base;

/**
 * A base class that holds a document field ID.
 * This class provides the ability to store and retrieve a field identifier.
 */
public class FieldIdHolder implements FieldProvider {
    /**
     * The identifier of the field.
     */
    public final short fieldId;

    /**
     * Creates a new FieldIdHolder with the specified field identifier.
     * @param fieldId the identifier to assign to this field
     */
    public FieldIdHolder(short fieldId) {
        // The id is final, so getField returns the same value for the holder's whole lifetime and
        // can serve as a stable key.
        this.fieldId = fieldId;
    }

    /**
     * Returns the identifier of this field.
     * This implementation implements the FieldProvider interface method.
     *
     * @return the field identifier assigned to this instance
     */
    @Override
    public short getField() {
        return fieldId;
    }
}
