package com.norretro.json;

public class JsonStringNode extends JsonNode {
    private String value;

    public JsonStringNode(String value) {
        this.value = value;
    }

    public StringBuilder serialise(StringBuilder sb) {
        // Backslash is escaped before quote, so the backslash added for a quote is not doubled
        // again.
        sb.append("\"").append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"");
        return sb;
    }

    public String stringValue() throws JsonParserException {
        return value;
    }

    public static ParseResult parseString(String s) throws JsonParserException {
        s = s.trim();
        throwCharExpected('"', s);
        s = s.substring(1);
        int endIndex, legalQuoteIndex = 0;
        // skip escaped quotes to find the closing one
        for (; (endIndex = s.indexOf('"', legalQuoteIndex)) > 0 && s.charAt(endIndex - 1) == '\\'; legalQuoteIndex = endIndex + 1) {
        }
        // Unescaping reverses serialise: \" becomes " and then \\ becomes \. The reminder starts
        // after the closing quote.
        return new ParseResult(new JsonStringNode(s.substring(0, endIndex).replace("\\\"", "\"").replace("\\\\", "\\")), s.substring(endIndex + 1));
    }

    public String getValue() {
        return value;
    }
}
