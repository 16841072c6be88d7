package com.norretro.json;

/**
 * Holds either an int or a double; type tells which field is meaningful.
 */
public class JsonNumericNode extends JsonNode {
	public enum Type {
		INTEGER, DOUBLE
	}

	private Type type;
	private int iValue;
	private double dValue;

	public JsonNumericNode(int value) {
		this.type = Type.INTEGER;
		this.iValue = value;
	}

	public JsonNumericNode(double value) {
		this.type = Type.DOUBLE;
		this.dValue = value;
	}

	/**
	 * The number runs up to the first , ] or }, so one of these must follow it. For example,
	 * "12]}" gives 12 with remainder "]}", and "1.5,2" gives 1.5 with remainder ",2". Text without a
	 * dot must parse as an int; otherwise null is returned so the caller tries other kinds.
	 */
	public static ParseResult parseNumber(String s) throws JsonParserException {
		int comma = s.indexOf(',');
		int bracket = s.indexOf(']');
		int fbracket = s.indexOf('}');
		int index = Math.min(Math.min(((comma == -1) ? Integer.MAX_VALUE : comma),
				(bracket == -1 ? Integer.MAX_VALUE : bracket)), fbracket == -1 ? Integer.MAX_VALUE : fbracket);
		if (index == Integer.MAX_VALUE) {
			throw new JsonParserException("One of the following expected: ,]}");
		}
		String str = s.substring(0, index).trim();
		s = s.substring(index);
		try {
			if (str.indexOf('.') == -1) {
				return new ParseResult(new JsonNumericNode(Integer.parseInt(str)), s);
			} else {
				return new ParseResult(new JsonNumericNode(Double.parseDouble(str)), s);
			}
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public int intValue() throws JsonParserException {
		// A double is truncated toward zero, so -2.7 gives -2.
		return this.type == Type.INTEGER ? this.iValue : (int) this.dValue;
	}

	public double doubleValue() throws JsonParserException {
		return this.type == Type.INTEGER ? this.iValue : this.dValue;
	}

	public String stringValue() throws JsonParserException {
		return this.type == Type.INTEGER ? String.valueOf(this.iValue) : String.valueOf(this.dValue);
	}

	public StringBuilder serialise(StringBuilder sb) {
		sb.append(this.type == Type.INTEGER ? String.valueOf(this.iValue) : String.valueOf(this.dValue));
		return sb;
	}

	public int getIntValue() {
		return iValue;
	}

	public double getDoubleValue() {
		return dValue;
	}

	public Type getType() {
		return type;
	}

}
