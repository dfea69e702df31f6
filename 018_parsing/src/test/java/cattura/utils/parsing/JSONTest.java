/*
 * Checks that JSON_2 parses each kind of JSON value, trims surrounding whitespace, reports
 * truncated input as an error and stringifies without spaces.
 */
package cattura.utils.parsing;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JSONTest {

    @Test
    void parsesAnyValueByItsFirstCharacter() {
        // Whole numbers come back as Integer and decimals as Double, so they equal 1, 12 and 2.5.
        assertEquals(Map.of("a", List.of(1, "b")), JSON.JSON_2.parse(" {\"a\": [1, \"b\"]} ").getOrRethrow());
        assertEquals(List.of(2.5), JSON.JSON_2.parse("[2.5]").getOrRethrow());
        assertEquals("text", JSON.JSON_2.parse("\"text\"").getOrRethrow());
        assertEquals(false, JSON.JSON_2.parse("false").getOrRethrow());
        assertNull(JSON.JSON_2.parse("null").getOrRethrow());
        assertEquals(12, JSON.JSON_2.parse("12").getOrRethrow());
        // Truncated input gives a result carrying an error rather than throwing.
        assertTrue(JSON.JSON_2.parse("{\"a\": ").hasError());
        assertEquals("{\"a\":1}", JSON.JSON_2.stringify(JSON.JSON_2.parse("{\"a\":1}").getOrRethrow()).getOrRethrow());
    }
}
