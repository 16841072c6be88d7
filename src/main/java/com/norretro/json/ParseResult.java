package com.norretro.json;

import com.norretro.common.Pair;

/**
 * A parsed node paired with the text left after it, exposed as getNode and getReminder.
 */
public class ParseResult extends Pair<JsonNode, String> {
    public ParseResult(JsonNode jsonNode, String reminder) {
        super(jsonNode, reminder);
    }

    public JsonNode getNode() {
        return getA();
    }

    public String getReminder() {
        return getB();
    }
}
