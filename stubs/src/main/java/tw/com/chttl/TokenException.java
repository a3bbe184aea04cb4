package tw.com.chttl;

/** STAND-IN for the card vendor library: a card operation that failed. */
public class TokenException extends Exception {
    public TokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
