package com.norretro.json;

import com.norretro.common.Pair;

/**
 * A parsed node paired with the text left after it, exposed as getNode and getRemainder.
 */
public class ParseResult extends Pair<JsonNode, String> {
    public ParseResult(JsonNode jsonNode, String remainder) {
        super(jsonNode, remainder);
    }

    public JsonNode getNode() {
        return getA();
    }

    public String getRemainder() {
        return getB();
    }
}
