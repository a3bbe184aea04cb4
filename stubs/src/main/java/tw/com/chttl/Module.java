package tw.com.chttl;

import java.io.File;
import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * STAND-IN for the card vendor library: the reader is a folder named by the system property
 * chttl.reader, and each PKCS#12 file in it is an inserted card.
 */
public class Module {
    private static Module instance;
    private final File[] cards;

    private Module(File[] cards) {
        this.cards = cards;
    }

    /** False when no reader folder is configured or it does not exist. */
    public static boolean initialize() {
        String reader = System.getProperty("chttl.reader");
        File[] cards = reader == null ? null : new File(reader).listFiles((dir, name) -> name.endsWith(".p12"));
        if (cards == null) {
            return false;
        }
        Arrays.sort(cards);
        instance = new Module(cards);
        return true;
    }

    public static Module getInstance() {
        return instance;
    }

    public int[] getTokens() {
        return IntStream.range(0, cards.length).toArray();
    }

    public Token getToken(int id) throws TokenException {
        return new Token(cards[id]);
    }
}
