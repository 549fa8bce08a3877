package by.pellevan.med;

/**
 * Console log threshold. Declaration order is severity order: a level logs itself and every level
 * declared above it.
 */
public enum LogLevel {
    Error,
    Warning,
    Info
}
