/*
 * Maps each error number to an English and a German message format. Osm2poError stores one of
 * these constants with its arguments and calls getMessage, with null for English and a LangEnum
 * for a localized text. The numbers come in groups: 0 success, 1xx request and parameter problems,
 * 2xx source and target lookup, 3xx routing, 4xx tours and 900 for anything unexpected.
 */
package de.cm.osm2po.errors;

/**
 * Error numbers with an English and a German message format (String.format, %s per argument).
 */
public enum Osm2poErrorEnum {

    OK(0, "OK", "OK"),

    /**
     * Takes two arguments in the same order in both languages: the parameter name, then the
     * rejected value.
     */
    ERR_PARAMETER_INVALID(100, "Invalid value for parameter %s: %s", "Ungültiger Wert für Parameter %s: %s"),
    ERR_TOO_MANY_REQUESTS(101, "Too many requests, please try again later", "Zu viele Anfragen, bitte später erneut versuchen"),
    ERR_ROUTER_NOT_FOUND(102, "Router %s not found", "Router %s nicht gefunden"),

    ERR_SOURCE_INVALID(200, "Invalid source", "Ungültiger Start"),
    ERR_TARGET_INVALID(201, "Invalid target", "Ungültiges Ziel"),
    ERR_SOURCE_NOT_FOUND(202, "Source not found", "Start nicht gefunden"),
    ERR_TARGET_NOT_FOUND(203, "Target not found", "Ziel nicht gefunden"),
    ERR_SOURCE_TARGET_EQUAL(204, "Source and target are equal", "Start und Ziel sind gleich"),
    ERR_CLOSEST_TOUCHPOINT_NOT_FOUND(205, "No closest point on an edge found", "Kein nächster Punkt auf einer Kante gefunden"),
    ERR_CLOSEST_VERTEX_NOT_FOUND(206, "No closest vertex found", "Kein nächster Knoten gefunden"),

    ERR_ROUTE_NOT_FOUND(300, "Route not found", "Keine Route gefunden"),

    ERR_TSP_TOO_FEW_STATIONS(400, "Too few stations", "Zu wenige Stationen"),
    ERR_TSP_VERTEX_DUPLICATE(401, "Two stations share one vertex", "Zwei Stationen liegen auf demselben Knoten"),
    ERR_TSP_NOT_FOUND(402, "No tour found", "Keine Rundreise gefunden"),

    /** Anything that is not an Osm2poError. */
    ERR_UNEXPECTED(900, "Unexpected error: %s", "Unerwarteter Fehler: %s");

    private final int number;
    private final String msgEn;
    private final String msgDe;

    private Osm2poErrorEnum(int number, String msgEn, String msgDe) {
        this.number = number;
        this.msgEn = msgEn;
        this.msgDe = msgDe;
    }

    public int getNumber() {
        return number;
    }

    /**
     * The message in the given language (null = English) with the arguments filled in.
     */
    public String getMessage(LangEnum lang, Object... args) {
        // Any lang other than DE, including null and EN, picks the English format. Too few args
        // makes String.format throw, and extra args are ignored, so OK with an argument still
        // gives "OK".
        return String.format(lang == LangEnum.DE ? msgDe : msgEn, args);
    }
}
