package net.ixvavel.tools;

public class Utils {

	/**
	 * Escapes the characters that XML text and attributes may not hold as they are.
	 */
	public static String quoteXML(String s) {
		// Null passes through as null, so optional values can be quoted unchecked.
		if (s == null) {
			return null;
		}
		StringBuilder b = new StringBuilder(s.length());
		// Works per char, so a surrogate pair is copied as its two chars.
		for (char ch : s.toCharArray()) {
			switch (ch) {
			case '&':
				b.append("&amp;");
				break;
			case '<':
				b.append("&lt;");
				break;
			case '>':
				b.append("&gt;");
				break;
			case '"':
				b.append("&quot;");
				break;
			case '\'':
				b.append("&apos;");
				break;
			default:
				b.append(ch);
			}
		}
		return b.toString();
	}
}
