/*
 * Wraps a java.util.logging Logger, one named after a class's fully qualified name or the root
 * logger, and forwards info at INFO and both error forms at SEVERE with the throwable attached.
 */
package de.bramezo.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Small logging facade on java.util.logging: debug maps to FINE.
 */
public class Log
{
    private Logger logger;

    private Log(Logger logger)
    {
        this.logger = logger;
    }

    public static Log getLogger(Class<?> clazz)
    {
        return new Log(Logger.getLogger(clazz.getName()));
    }

    public static Log getRootLogger()
    {
        return new Log(Logger.getLogger(""));
    }

    public void debug(String message)
    {
        logger.fine(message);
    }

    public void info(String message)
    {
        logger.info(message);
    }

    public void error(String message, Throwable t)
    {
        logger.log(Level.SEVERE, message, t);
    }

    public void error(Throwable t)
    {
        // The throwable's own message serves as the log text.
        logger.log(Level.SEVERE, t.getMessage(), t);
    }
}
