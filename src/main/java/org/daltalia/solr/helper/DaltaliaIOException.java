package org.daltalia.solr.helper;

/**
 * Exception thrown when a problem occurs when IO with Daltalia application (EG: URL unavailable)
 */
public class DaltaliaIOException extends Exception
{

    /**
     * Constructor
     * @param message Message of the exception
     */
    public DaltaliaIOException(String message)
    {
        super(message);
    }

    /**
     * Constructor
     * @param message Message of the exception
     * @param cause Cause of the exception
     */
    public DaltaliaIOException(String message, Throwable cause)
    {
        // Keeps the lower-level failure as the cause, so its stack trace is reported together with
        // this message.
        super(message, cause);
    }

}
