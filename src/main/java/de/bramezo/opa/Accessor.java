package de.bramezo.opa;

import java.util.Map;

/**
 * An accessor for member fields
 */

public interface Accessor
{
    Class<?> getType();
    /**
     * Returns the generic type if the field type is a generic. Otherwise null
     * @return Class the type of the generic inside the type
     */
    Class<?> getGenericType();
    Object getValue(Object object);
    void setValue(Object object, Object value);

    /**
     * Binds this accessor to the named field of clazz, using the given configuration entries.
     */
    void init(Class<?> clazz, String fieldName, Map<String, String> configuration);
}
