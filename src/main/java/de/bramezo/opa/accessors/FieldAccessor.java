/*
 * Binds to one named field, found by walking up from the given class through its superclasses,
 * then reads and writes that field on any instance by reflection. init must run before the other
 * methods, since they all use the field it stores; the configuration map is not used here.
 */
package de.bramezo.opa.accessors;

import de.bramezo.opa.Accessor;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * Reads and writes the declared field of the class or of one of its superclasses by reflection.
 */
public class FieldAccessor implements Accessor
{
    private Field field;

    public void init(Class<?> clazz, String fieldName, Map<String, String> configuration)
    {
        // The loop stops at the first class that declares the name, so a subclass field hides a
        // same-named field of a superclass.
        for (Class<?> c = clazz; field == null && c != null; c = c.getSuperclass())
        {
            try
            {
                field = c.getDeclaredField(fieldName);
            }
            catch (NoSuchFieldException ex)
            {
                // look in the superclass
            }
        }
        if (field == null)
        {
            throw new IllegalArgumentException("No field " + fieldName + " in " + clazz);
        }
        field.setAccessible(true);
    }

    public Class<?> getType()
    {
        return field.getType();
    }

    public Class<?> getGenericType()
    {
        Type type = field.getGenericType();
        if (type instanceof ParameterizedType)
        {
            // Only the first type argument is looked at, e.g. List<Company> yields Company; a
            // wildcard, a type variable or a raw List falls through to null.
            Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (arg instanceof Class)
            {
                return (Class<?>) arg;
            }
        }
        return null;
    }

    public Object getValue(Object object)
    {
        try
        {
            return field.get(object);
        }
        catch (IllegalAccessException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    public void setValue(Object object, Object value)
    {
        try
        {
            field.set(object, value);
        }
        catch (IllegalAccessException ex)
        {
            throw new IllegalStateException(ex);
        }
    }
}
