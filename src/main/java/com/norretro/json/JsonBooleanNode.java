package com.norretro.json;

public class JsonBooleanNode extends JsonNode {
    private boolean value;

    public JsonBooleanNode(boolean value) {
        this.value = value;
    }

    /**
     * Returns null rather than throwing when neither literal starts the text, so JsonNode.parse
     * can try the next kind. The remainder starts right after the literal.
     */
    public static ParseResult parseBoolean(String s) {
        if ((s = s.trim()).startsWith("true")) {
            return new ParseResult(new JsonBooleanNode(true), s.substring(4));
        }
        if ((s = s.trim()).startsWith("false")) {
            return new ParseResult(new JsonBooleanNode(false), s.substring(5));
        }
        return null;
    }

    @Override
    public StringBuilder serialise(StringBuilder sb) {
        sb.append(value ? "true" : "false");
        return sb;
    }

    public boolean isValue() {
        return value;
    }
}
