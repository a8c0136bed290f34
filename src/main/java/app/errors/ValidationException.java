package app.errors;

/**
 * Data from the backend or storage that breaks a rule the app relies on.
 */
public class ValidationException extends Exception {
}
