package de.bramezo.opa;

/**
 * Checked exception for every failure of the persistence layer; the cause keeps the SQL or
 * reflection error that led to it.
 */
@SuppressWarnings("serial")
public class PersistenceException extends Exception
{
    public PersistenceException(String message)
    {
        super(message);
    }

    public PersistenceException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
