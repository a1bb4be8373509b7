package com.valdetix.model3;

/**
 * The disciplines that samples are analysed in, each with the one-character id that analyses
 * are stored under.
 */
public enum Discipline {
    MICROPALAEONTOLOGY('M', "Mic"),
    PALYNOLOGY('P', "Pal"),
    NANNOPALAEONTOLOGY('N', "Nan");

    private final char id;
    private final String abr;

    Discipline(char id, String abr) {
        this.id = id;
        this.abr = abr;
    }

    /**
     * Finds the discipline by its id, its abbreviation or its name, ignoring case.
     *
     * @param s the id, abbreviation or name
     * @return the discipline
     * @throws IllegalArgumentException if no discipline matches
     */
    public static Discipline parseDisc(String s) {
        // Each constant is tried in declaration order against its id, abbreviation and name, and
        // the first match wins. A null s throws NullPointerException.
        for (Discipline disc : values()) {
            if (s.equalsIgnoreCase(String.valueOf(disc.id)) || s.equalsIgnoreCase(disc.abr) || s.equalsIgnoreCase(disc.name())) {
                return disc;
            }
        }
        throw new IllegalArgumentException("Unknown discipline: " + s);
    }

    /**
     * @param upperCase whether to give the abbreviation in capitals
     * @return the abbreviation
     */
    public String getAbr(boolean upperCase) {
        // For example, getAbr(true) on PALYNOLOGY gives "PAL".
        return upperCase ? abr.toUpperCase() : abr;
    }

    /**
     * @return the one-character id
     */
    public char getChar() {
        return id;
    }
}
