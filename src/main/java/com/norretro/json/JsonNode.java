/*
 * Abstract base for the JSON tree: each subclass serialises itself into a shared StringBuilder.
 * The base supplies default accessors that throw JsonParserException, so an accessor works only
 * where a subclass overrides it. parse is the dispatcher: it trims the input, picks a parser by
 * the first character and returns a ParseResult whose remainder the caller continues from, which
 * is how the list and map parsers recurse. xPath walks '/'-separated segments; each container
 * consumes one segment, and a leaf accepts only the empty path.
 */
package com.norretro.json;

public abstract class JsonNode {
	/**
	 * Convenience entry point that allocates one builder and lets the recursive overload append
	 * the whole tree into it.
	 */
	public final String serialise() {
		return serialise(new StringBuilder()).toString();
	}

	public abstract StringBuilder serialise(StringBuilder sb);

	/**
	 * Accessors throw by default; e.g. intValue on a string node fails, while numeric nodes
	 * override it.
	 */
	public int intValue() throws JsonParserException {
		throw new JsonParserException("Not appicable for " + this.getClass().getName());
	}

	public double doubleValue() throws JsonParserException {
		throw new JsonParserException("Not appicable for " + this.getClass().getName());
	}

	public String stringValue() throws JsonParserException {
		throw new JsonParserException("Not appicable for " + this.getClass().getName());
	}

	public boolean boolValue() throws JsonParserException {
		throw new JsonParserException("Not appicable for " + this.getClass().getName());
	}

	public boolean isNull() throws JsonParserException {
		return false;
	}

	/**
	 * Leaf behaviour: an empty path selects this node, and any remaining segment finds nothing and
	 * yields null.
	 */
	public JsonNode xPath(String xPath) throws JsonParserException {
		if (xPath.length() > 0) {
			return null;
		}
		return this;
	}

	public static ParseResult parse(String s) throws JsonParserException {
		s = s.trim();
		if (s.isEmpty()) {
			throw new JsonParserException("A value is expected");
		}
		// The first non-blank character chooses the parser; any other character falls through to
		// the literal parsers.
		switch (s.charAt(0)) {
		case '[':
			return JsonListNode.parseList(s);
		case '{':
			return JsonMapNode.parseMap(s);
		case '"':
			return JsonStringNode.parseString(s);
		default: {
			// Numbers are tried first. parseNumber returns null for text that is neither an int
			// nor a dotted double, so true, false and null are tried next, in that order; if none
			// matches, null is returned.
			ParseResult res = JsonNumericNode.parseNumber(s);
			if (res == null) {
				res = JsonBooleanNode.parseBoolean(s);
			}
			if (res == null) {
				res = JsonNullNode.parseNull(s);
			}
			return res;
		}
		}

	}

	/**
	 * Requires remainder to start with c. The error message quotes at most 20 characters of the
	 * text that follows.
	 */
	public static void throwCharExpected(char c, String remainder) throws JsonParserException {
		// Checks for empty text first so that charAt never reads past the end.
		if (remainder.isEmpty() || remainder.charAt(0) != c) {
			throw new JsonParserException(
					c + " is expected before ..." + remainder.substring(0, Math.min(20, remainder.length())) + "...");
		}
	}

	public static void main(String[] args) throws JsonParserException {
		JsonNode node = JsonNode
				.parse("{\"image\":null, \"skeletons\" :   \n\r " + 
						"[{\"elbowAngle\":null,\"ex3\":null,\"id\":2,\"joints\":[{\"name\":\"HipCenter\",\"tracked\":true,\"x\":-0.1843770444393158,\"y\":0.097766399383544922,\"z\":2.0325021743774414},{\"name\":\"Spine\",\"tracked\":true,\"x\":-0.19034911692142487,\"y\":0.16449485719203949,\"z\":2.0787742137908936},{\"name\":\"ShoulderCenter\",\"tracked\":true,\"x\":-0.19665256142616272,\"y\":0.52603358030319214,\"z\":2.063347339630127},{\"name\":\"Head\",\"tracked\":true,\"x\":-0.19718065857887268,\"y\":0.69298851490020752,\"z\":2.0548851490020752},{\"name\":\"ShoulderLeft\",\"tracked\":true,\"x\":-0.34194555878639221,\"y\":0.39897233247756958,\"z\":2.0380074977874756},{\"name\":\"ElbowLeft\",\"tracked\":true,\"x\":-0.45777794718742371,\"y\":0.17080119252204895,\"z\":2.0873031616210937},{\"name\":\"WristLeft\",\"tracked\":true,\"x\":-0.53830957412719727,\"y\":-0.064355216920375824,\"z\":2.1065742969512939},{\"name\":\"HandLeft\",\"tracked\":true,\"x\":-0.55928528308868408,\"y\":-0.13678696751594543,\"z\":2.1199250221252441},{\"name\":\"ShoulderRight\",\"tracked\":true,\"x\":-0.044584710150957108,\"y\":0.41080889105796814,\"z\":2.0658743381500244},{\"name\":\"ElbowRight\",\"tracked\":true,\"x\":0.065672829747200012,\"y\":0.1692926287651062,\"z\":2.1065540313720703},{\"name\":\"WristRight\",\"tracked\":true,\"x\":0.14627423882484436,\"y\":-0.072328761219978333,\"z\":2.1431665420532227},{\"name\":\"HandRight\",\"tracked\":true,\"x\":0.14967294037342072,\"y\":-0.13973835110664368,\"z\":2.1470911502838135},{\"name\":\"HipLeft\",\"tracked\":true,\"x\":-0.24936726689338684,\"y\":0.02825949527323246,\"z\":2.0195891857147217},{\"name\":\"KneeLeft\",\"tracked\":true,\"x\":-0.31376826763153076,\"y\":-0.36108341813087463,\"z\":2.0864222049713135},{\"name\":\"AnkleLeft\",\"tracked\":true,\"x\":-0.3364848792552948,\"y\":-0.72931575775146484,\"z\":2.1103653907775879},{\"name\":\"FootLeft\",\"tracked\":true,\"x\":-0.32808157801628113,\"y\":-0.76577776670455933,\"z\":2.0270900726318359},{\"name\":\"HipRight\",\"tracked\":true,\"x\":-0.11555489897727966,\"y\":0.033585947006940842,\"z\":2.0315897464752197},{\"name\":\"KneeRight\",\"tracked\":true,\"x\":-0.056411664932966232,\"y\":-0.36143860220909119,\"z\":2.0952448844909668},{\"name\":\"AnkleRight\",\"tracked\":true,\"x\":-0.031180832535028458,\"y\":-0.736070454120636,\"z\":2.1308903694152832},{\"name\":\"FootRight\",\"tracked\":true,\"x\":-0.022777531296014786,\"y\":-0.77253246307373047,\"z\":2.0476150512695313}]}]}\n")
				.getNode();
		// Serialises the parsed sample back out and prints it, so the round trip can be inspected.
		StringBuilder sb = new StringBuilder();
		node.serialise(sb);
		System.out.println("node.serialise(); = " + sb.toString());

	}

}
