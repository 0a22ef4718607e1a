package de.cm.osm2po.errors;

/**
 * Unchecked error with a number and a message in English (getMessage) or another language.
 */
public class Osm2poError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Osm2poErrorEnum err;
    private final Object[] args;

    public Osm2poError(Osm2poErrorEnum err, Object... args) {
        super(err.getMessage(null, args));
        this.err = err;
        this.args = args;
    }

    /**
     * Keeps number and arguments of an Osm2poError; anything else becomes 900 with t as cause.
     */
    public Osm2poError(Throwable t) {
        super(t instanceof Osm2poError oe ? oe.getMessage() : Osm2poErrorEnum.ERR_UNEXPECTED.getMessage(null, t), t);
        if (t instanceof Osm2poError oe) {
            this.err = oe.err;
            this.args = oe.args;
        } else {
            this.err = Osm2poErrorEnum.ERR_UNEXPECTED;
            this.args = new Object[]{t};
        }
    }

    public int getNumber() {
        return err.getNumber();
    }

    public String getLocalizedMessage(LangEnum lang) {
        return err.getMessage(lang, args);
    }
}
