package by.pellevan.med.async;

/**
 * A mapping's map returned no result.
 */
public class NoResultException extends Exception {
  public NoResultException() {
    super("Mapping returned no result");
  }
}
