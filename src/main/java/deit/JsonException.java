package deit;

/**
 * Thrown when JSON text can't be parsed or a value is missing or of another type. Unchecked, so
 * lookups can be made with or without a try block around them.
 */
public final class JsonException extends RuntimeException {

    /**
     * The message names the key, the index or the text position at fault.
     */
    public JsonException(String message) {
        super(message);
    }
}
