/*
 * Checks how the error type numbers and localizes its messages, and how Log filters by level.
 * Wrapping another Osm2poError keeps its number and message, while wrapping any other throwable
 * yields number 900 with that throwable as cause. Messages exist in English and German, and
 * unknown, empty or null language codes fall back to English. The log test plugs in a LogWriter
 * that only records the levels it receives.
 */
package de.cm.osm2po.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.logging.LogWriter;

public class Osm2poErrorTest {

    /** The service wraps everything it catches; 900 is logged as fatal with its cause. */
    @Test
    public void wrappingKeepsNumberElse900() {
        Osm2poError known = new Osm2poError(Osm2poErrorEnum.ERR_ROUTER_NOT_FOUND, 7);
        Osm2poError wrapped = new Osm2poError(known);
        // ERR_ROUTER_NOT_FOUND carries number 102, and the wrapper reports that, not 900.
        assertEquals(102, wrapped.getNumber());
        assertEquals(known.getMessage(), wrapped.getMessage());
        assertTrue(wrapped.getLocalizedMessage(LangEnum.DE).contains("7"));

        NullPointerException npe = new NullPointerException("boom");
        Osm2poError unexpected = new Osm2poError(npe);
        assertEquals(900, unexpected.getNumber());
        assertSame(npe, unexpected.getCause());
        // Wrapping a 900 error again keeps 900 rather than nesting a new unexpected error.
        assertEquals(900, new Osm2poError(unexpected).getNumber());
    }

    /** Answers in the browser's language: the lower-cased first Accept-language code, maybe "". */
    @Test
    public void messagesInEnglishAndGermanWithEnglishFallback() {
        Osm2poError e = new Osm2poError(Osm2poErrorEnum.ERR_PARAMETER_INVALID, "cmd", "zz");
        String en = e.getLocalizedMessage(LangEnum.findByCode("en"));
        String de = e.getLocalizedMessage(LangEnum.findByCode("de"));
        assertTrue(en.contains("cmd") && en.contains("zz"));
        assertTrue(de.contains("cmd") && de.contains("zz"));
        assertFalse(en.equals(de));
        assertEquals(en, e.getMessage());
        // findByCode must accept null as well as unknown codes, and all of them give the English
        // text.
        for (String code : new String[] {"", "fr", null}) {
            assertEquals(en, e.getLocalizedMessage(LangEnum.findByCode(code)));
        }
        // OK answers with its plain text even for a null language.
        assertEquals("OK", Osm2poErrorEnum.OK.getMessage(null));
        // Every entry except OK needs distinct English and German texts; an entry whose two texts
        // match fails here with its name as the message.
        for (Osm2poErrorEnum err : Osm2poErrorEnum.values()) {
            if (err != Osm2poErrorEnum.OK) {
                assertFalse(err.name(), err.getMessage(LangEnum.EN, "a", "b").equals(err.getMessage(LangEnum.DE, "a", "b")));
            }
        }
    }

    /** Levels 2 data .. 9 fatal; GraphBuilder asks isEnabled before building data lines. */
    @Test
    public void logPassesOnlyEnabledLevels() {
        Log log = new Log();
        log.setLogLevel(2);
        // With no writer attached, even level 9 counts as disabled.
        assertFalse(log.isEnabled(9)); // no writer: dropped
        final List<Integer> levels = new ArrayList<Integer>();
        log.addLogWriter(new LogWriter() {
            public void setLogLevel(int level) {
            }

            public void write(String line, int level) {
                levels.add(level);
            }

            public void close() {
            }
        });
        // The level is set again after the writer is added, so the writer gets it too.
        log.setLogLevel(6);
        assertFalse(log.isEnabled(5));
        log.debug("d");
        log.progress("p");
        log.warn("w");
        log.info("i");
        log.error(new RuntimeException("e"));
        log.fatal("f");
        // Two of the six calls fall below level 6 and are dropped; the other four arrive as 6, 7,
        // 8, 9 in call order.
        assertEquals("[6, 7, 8, 9]", levels.toString());
    }
}
