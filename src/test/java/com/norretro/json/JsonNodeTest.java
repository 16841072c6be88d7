/*
 * Exercises the JSON parser: parsing with a remainder, compact serialising, path lookups and typed
 * accessors, and the errors thrown on malformed input or a wrong accessor.
 */
package com.norretro.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JsonNodeTest {

    @Test
    void parsesSerialisesAndResolvesPaths() throws Exception {
        // Parsing stops after the first complete value; the trailing text, with its leading space,
        // is the remainder. As JSON the two strings read x \"q\" and c:\\.
        ParseResult result = JsonNode.parse(" {\"a\" : [1 , 2.5, \"x \\\"q\\\"\", true, null, \"c:\\\\\"]} rest");
        assertEquals(" rest", result.getRemainder());
        JsonNode root = result.getNode();
        // Serialising drops the whitespace but keeps the escapes.
        assertEquals("{\"a\":[1,2.5,\"x \\\"q\\\"\",true,null,\"c:\\\\\"]}", root.serialise());
        // Path segments name an object key, then a list index.
        assertEquals(1, root.xPath("/a/0").intValue());
        assertEquals("1", root.xPath("/a/0").stringValue());
        assertEquals("c:\\", root.xPath("/a/5").stringValue(), "a string that ends in a backslash");
        assertEquals(2.5, root.xPath("/a/1").doubleValue());
        assertEquals("x \"q\"", root.xPath("/a/2").stringValue());
        assertTrue(root.xPath("/a/4").isNull());
        // A missing key gives null rather than an exception.
        assertNull(root.xPath("/missing"));
        assertEquals(root.serialise(), JsonNode.parse(root.serialise()).getNode().serialise());
    }

    @Test
    void rejectsMalformedInputAndWrongAccessors() throws Exception {
        assertThrows(JsonParserException.class, () -> JsonNode.parse("[\"a\" \"b\"]"));
        assertThrows(JsonParserException.class, () -> JsonNode.parse("{\"a\" 1}"));
        assertThrows(JsonParserException.class, () -> JsonNode.parse("12"));
        JsonNode list = JsonNode.parse("[\"s\"]").getNode();
        // On a list, a segment that isn't a number throws.
        assertThrows(JsonParserException.class, () -> list.xPath("/x"));
        assertThrows(JsonParserException.class, () -> list.xPath("/0").intValue());
        assertThrows(JsonParserException.class, () -> list.stringValue());
    }
}
