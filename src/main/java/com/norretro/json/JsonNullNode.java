/*
 * Represents the JSON null literal; parseNull consumes the four letters after trimming or returns
 * null, and isNull reports true.
 */
package com.norretro.json;

public class JsonNullNode extends JsonNode {

    public static ParseResult parseNull(String s) {
        if ((s = s.trim()).startsWith("null")) {
            return new ParseResult(new JsonNullNode(), s.substring(4));
        }
        return null;
    }

    public boolean isNull() throws JsonParserException {
        return true;
    }

    public StringBuilder serialise(StringBuilder sb) {
        sb.append("null");
        return sb;
    }

}
