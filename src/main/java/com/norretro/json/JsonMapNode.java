/*
 * Holds a JSON object as key-to-node entries, parsed by parseMap, written by serialise and
 * navigated by xPath. parseMap walks the text left to right, reading a quoted key, a colon and a
 * value through JsonNode.parse. It then continues from the ParseResult remainder until it reaches
 * a closing brace.
 */
package com.norretro.json;

import java.util.HashMap;
import java.util.Map;

public class JsonMapNode extends JsonNode {
    /**
     * HashMap keeps no insertion order, so serialise writes entries in hash order rather than
     * source order; a repeated key keeps only its last value.
     */
    private Map<String, JsonNode> children = new HashMap<>();

    public StringBuilder serialise(StringBuilder sb) {
        sb.append("{");
        boolean firstChild = true;
        for (Map.Entry<String, JsonNode> entry : children.entrySet()) {
            if (!firstChild) {
                sb.append(",");
            }
            sb.append("\"").append(entry.getKey()).append("\":");
            entry.getValue().serialise(sb);
            firstChild = false;
        }
        sb.append("}");
        return sb;
    }

    public JsonNode xPath(String xPath) throws JsonParserException {
        if (xPath.length() == 0) {
            return this;
        }
        // Strips the leading '/' and looks up the segment up to the next '/', e.g. "/skeletons/0"
        // looks up "skeletons" and passes "/0" to that child; a missing key yields null.
        xPath = xPath.substring(1);
        int index = xPath.indexOf('/');
        index = index == -1 ? xPath.length() : index;
        String key = xPath.substring(0, index);
        xPath = xPath.substring(index);
        JsonNode child = children.get(key);
        return child == null ? null : child.xPath(xPath);
    }

    public static ParseResult parseMap(String s) throws JsonParserException {
        throwCharExpected('{', s);
        s = s.substring(1);
        JsonMapNode res = new JsonMapNode();
        boolean first = true;
        // read key/value pairs until the closing brace
        while (true) {
            s = s.trim();
            if (s.startsWith("}")) {
                return new ParseResult(res, s.substring(1));
            }
            if (!first) {
                throwCharExpected(',', s);
                s = s.substring(1);
                s = s.trim();
            }
            throwCharExpected('"', s);
            s = s.substring(1);
            // The key ends at the next quote character, and escape sequences inside keys are not
            // interpreted.
            int indexOfQuot = s.indexOf("\"");
            if (indexOfQuot == -1) {
                throw new JsonParserException("\" is expected after the key ..." + s.substring(0, Math.min(20, s.length())) + "...");
            }
            String key = s.substring(0, indexOfQuot);
            s = s.substring(indexOfQuot + 1);
            s = s.trim();
            throwCharExpected(':', s);
            s = s.substring(1);
            s = s.trim();
            ParseResult pres = JsonNode.parse(s);
            res.children.put(key, pres.getNode());
            s = pres.getRemainder();
            first = false;
        }

    }

    public Map<String, JsonNode> getChildren() {
        return children;
    }



}
