/*
 * Converts values both ways for a configured class and supports cloning.
 */
package de.bramezo.opa;

public interface Converter  extends Cloneable
{
    Object fromObject(Object value);
    Object toObject(Object mappedValue);

    void setConvertedClass(Class<?> clazz);

    Object clone() throws CloneNotSupportedException;
}
