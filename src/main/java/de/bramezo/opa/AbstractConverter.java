/*
 * Stores the class given to setConvertedClass for subclasses to read and makes Object.clone
 * public; the shallow copy keeps the same class reference until the clone is given its own.
 */
package de.bramezo.opa;

public abstract class AbstractConverter implements Converter
{
    private Class<?> convertedClass;

    /* (non-Javadoc)
     * @see de.bramezo.opa.Converter#setConvertedClass(java.lang.Class)
     */
    @Override
    public void setConvertedClass(Class<?> clazz)
    {
        convertedClass= clazz;
    }

    protected Class<?> getConvertedClass()
    {
        return convertedClass;
    }

    /* (non-Javadoc)
     * @see de.bramezo.opa.Converter#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

}
