// Stand-in for the rajawali 3D engine (no GL; it only keeps what is set on it).
package rajawali.parser;

public class ParsingException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParsingException() {
        super();
    }

    public ParsingException(String msg) {
        super(msg);
    }
}
