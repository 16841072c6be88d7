/*
 * Holds a JSON array as an ordered list of child nodes, built by parseList, written back by
 * serialise and navigated by xPath. parseList reads elements one at a time through JsonNode.parse
 * and passes the unparsed remainder of each ParseResult on to the next step. serialise appends the
 * children, separated by commas, into the caller's StringBuilder.
 */
package com.norretro.json;

import java.util.ArrayList;
import java.util.List;

public class JsonListNode extends JsonNode {
    private List<JsonNode> children = new ArrayList<>();

    public StringBuilder serialise(StringBuilder sb) {
        sb.append("[");
        boolean firstChild = true;
        for (JsonNode node : children) {
            if (!firstChild) {
                sb.append(",");
            }
            node.serialise(sb);
            firstChild = false;
        }
        sb.append("]");
        return sb;
    }

    public JsonNode xPath(String xPath) throws JsonParserException {
        if (xPath.length() == 0) {
            return this;
        }
        // Drops the leading '/'; the segment up to the next '/' must be a numeric index, e.g.
        // "/2/name" picks child 2 and passes "/name" on to it.
        xPath = xPath.substring(1);
        int index = xPath.indexOf('/');
        index = index == -1 ? xPath.length() : index;
        String key = xPath.substring(0, index);
        int iKey;
        try {
            iKey = Integer.parseInt(key);
        } catch (NumberFormatException e) {
            throw new JsonParserException("The array index must be numeric. xPath: (" + xPath + ")");
        }
        xPath = xPath.substring(index);
        // An out-of-range index, including a negative one, yields null rather than an exception.
        JsonNode child = iKey >= 0 && iKey < children.size() ? children.get(iKey) : null;
        return child == null ? null : child.xPath(xPath);
    }

    public static ParseResult parseList(String s) throws JsonParserException {
        throwCharExpected('[', s);
        s = s.substring(1);
        JsonListNode res = new JsonListNode();
        boolean first = true;
        // read elements until the closing bracket
        while (true) {
            s = s.trim();
            if (s.startsWith("]")) {
                return new ParseResult(res, s.substring(1));
            }
            // Every element after the first must be preceded by a comma, which is skipped along
            // with the whitespace after it.
            if (!first) {
                throwCharExpected(',', s);
                s = s.substring(1);
                s = s.trim();
            }
            ParseResult pres = JsonNode.parse(s);
            res.children.add(pres.getNode());
            s = pres.getRemainder();
            first = false;
        }
    }

    public List<JsonNode> getChildren() {
        return children;
    }
}
