package solnotra.parsers.json;

/**
 * Raised for text that is not JSON, or a value that JSON cannot hold.
 */
public class MalformedJSONException extends Exception {
    public MalformedJSONException(String message) {
        super(message);
    }
}
