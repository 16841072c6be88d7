/*
 * Holds a JSON string value, read by parseString and written by serialise with backslashes and
 * quotes escaped. To find the closing quote, the parser skips any quote that isEscaped reports as
 * preceded by an odd run of backslashes.
 */
package com.norretro.json;

public class JsonStringNode extends JsonNode {
    private String value;

    public JsonStringNode(String value) {
        this.value = value;
    }

    public StringBuilder serialise(StringBuilder sb) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again; e.g. a"b becomes "a\"b".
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
        // skip escaped quotes (an odd run of backslashes before them) to find the closing one
        for (; (endIndex = s.indexOf('"', legalQuoteIndex)) > 0 && isEscaped(s, endIndex); legalQuoteIndex = endIndex + 1) {
        }
        if (endIndex == -1) {
            throw new JsonParserException("\" is expected after ..." + s.substring(0, Math.min(20, s.length())) + "...");
        }
        // Unescaping reverses serialise: \" becomes " and then \\ becomes \. The remainder starts
        // after the closing quote.
        return new ParseResult(new JsonStringNode(s.substring(0, endIndex).replace("\\\"", "\"").replace("\\\\", "\\")), s.substring(endIndex + 1));
    }

    private static boolean isEscaped(String s, int quoteIndex) {
        int backslashes = 0;
        // Counts the consecutive backslashes just before the quote, stopping at the start of the
        // text; e.g. \\" has two, so the quote is a real closing quote.
        while (backslashes < quoteIndex && s.charAt(quoteIndex - backslashes - 1) == '\\') {
            backslashes++;
        }
        return backslashes % 2 == 1;
    }

    public String getValue() {
        return value;
    }
}
