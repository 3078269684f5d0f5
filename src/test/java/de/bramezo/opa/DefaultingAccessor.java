package de.bramezo.opa;

import de.bramezo.opa.accessors.FieldAccessor;

import java.util.Map;

/**
 * Test accessor: a field holding null reads as the configured "default", or as "none" when no
 * configuration is given.
 */
public class DefaultingAccessor extends FieldAccessor
{
    private String defaultValue;

    @Override
    public void init(Class<?> clazz, String fieldName, Map<String, String> configuration)
    {
        super.init(clazz, fieldName, configuration);
        defaultValue = configuration == null ? "none" : configuration.get("default");
    }

    @Override
    public Object getValue(Object object)
    {
        Object value = super.getValue(object);
        return value == null ? defaultValue : value;
    }
}
