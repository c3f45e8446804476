// Stands in for the platform: a logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    /** Each {} in the message is replaced by the next argument. */
    void info(String message, Object... args);

    void error(String message, Throwable t);
}
