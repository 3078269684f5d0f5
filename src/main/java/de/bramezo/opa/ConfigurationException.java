package de.bramezo.opa;

/**
 * Thrown when opa.config or a mapping cannot be read or does not fit the mapped classes.
 */
@SuppressWarnings("serial")
public class ConfigurationException extends PersistenceException
{
    public ConfigurationException(String message)
    {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
