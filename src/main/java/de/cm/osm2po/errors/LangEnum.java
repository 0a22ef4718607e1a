package de.cm.osm2po.errors;

public enum LangEnum {

    EN("en"),
    DE("de");

    private final String code;

    private LangEnum(String code) {
        this.code = code;
    }

    /**
     * The language of a lower-cased ISO code like "de"; unknown, empty or null codes give EN.
     */
    public static LangEnum findByCode(String code) {
        for (LangEnum lang : values()) {
            if (lang.code.equals(code)) {
                return lang;
            }
        }
        return EN;
    }
}
