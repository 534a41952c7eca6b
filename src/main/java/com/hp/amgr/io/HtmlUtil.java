/*
 * Escapes text for three output targets and parses small request strings. HTML text goes through
 * print/transform, which walk the text one code point at a time (nextUnicodePosition and
 * curUnicodeValue join surrogate pairs) and pass each value to printChar. XML text goes through
 * printXML/escapeXML and printXMLChar, and JavaScript string text through printJS/transformJS and
 * printJSChar. The print methods stream to a Writer and rethrow IOException as RuntimeException,
 * while the transform and escape methods gather the same output in a StringWriter and return ""
 * for null. The remaining helpers split comma lists and URL query strings and emit
 * selected/checked attribute words.
 */
package com.hp.amgr.io;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.StringTokenizer;

public class HtmlUtil {

	public static String nullToEmpty(String text) {
		return (text == null) ? "" : text;
	}
	
	
	/**
	 * Convert an array of primitive objects (e.g. Int objects instead of int primitives) into a HashSet.
	 * This is useful when wanting to do fast lookups --- set.contains(Object obj) is fast, but 
	 * array_utils.contains(generic array) is O(n).
	 */
	public static HashSet primitiveArrayToSet(Object[] items) {
		int	len = items.length;
		HashSet	my_set = new HashSet(len + len/4);
		for (int	indx = 0; indx < len; indx++) {
			my_set.add(items[indx]);
		}
		return my_set;
	}
	
	/**
	 * Writes the bare word with no surrounding spaces, and only when the two strings are equal; a
	 * null first argument throws NullPointerException from compareTo.
	 */
	public static void printSel(Writer	out, String	first, String	second) throws IOException {
		if	(first.compareTo(second) == 0) {
			out.write("selected");
		}
	}
	
	/**
	 * Same rule as printSel, writing the checked attribute word instead.
	 */
	public static void printCheck(Writer	out, String	first, String	second) throws IOException {
		if	(first.compareTo(second) == 0) {
			out.write("checked");
		}
	}
	
	
	/**
	 * Lowercase hex digits indexed by a 4-bit nibble, shared by the XML and JavaScript escapes.
	 */
	static final char[]	hexChar = new char[]{
		      '0', '1', '2', '3',
		      '4', '5', '6', '7',
		      '8', '9', 'a', 'b',
		      'c', 'd', 'e', 'f',
		    };
	/**
	 * Returned by curUnicodeValue for an unpaired surrogate, so printChar writes &#65533; for it.
	 */
	static final int	replacementMarker	= 0xfffd;
	static final int	leadOffset	= (0xd800 - (0x10000 >> 10));
	/**
	 * Folds the pair formula into one constant: (lead<<10) + trail + surrogateOffset equals
	 * 0x10000 + ((lead-0xd800)<<10) + (trail-0xdc00), e.g. 0xd83d,0xde00 gives 0x1f600.
	 */
	static final int	surrogateOffset = (0x10000 - (0xd800 << 10) - 0xdc00);
	
	

	/**
	 * Only a-z, '?'-'Z' (? @ A-Z) and '*'-'9' (* + , - . / 0-9) pass through unchanged; '<' and
	 * '>' lie between '9' and '?', so they miss those ranges and reach their entity branches.
	 */
	static void printXMLChar(Writer	out, char ch) throws IOException {

		if	(ch >= 'a' && ch <= 'z') {
				out.write(ch);
			}
			else if (ch >= '?' && ch <= 'Z') {
				out.write(ch);
			}
			else if (ch >= '*' && ch <= '9') {
				// punctuation and digits
				out.write(ch);
			}
			// XML predefined entries ...
			else if	(ch == ' ') {
				out.write(" ");
			}
			else if (ch == '<') {
				out.write("&lt;");
			}
			else if (ch == '>') {
				out.write("&gt;");
			}
			else if (ch == '"') {
				out.write("&quot;");
			}
			else if (ch == '&') {
				out.write("&amp;");
			}
			else {
				// generic entity
				out.write("&#x");	// hexadecimal
				out.write(hexChar[((ch >> 12) & 0xf)]);
				out.write(hexChar[((ch >> 8) & 0xf)]);
				out.write(hexChar[((ch >> 4) & 0xf)]);
				out.write(hexChar[(ch & 0xf)]);
				out.write(";");
			}
	}
	
	static void printJSChar(Writer	out, char ch) throws IOException {
		if (ch >= 'a' && ch <= 'z') {
			out.write(ch);
		} else if (ch >= '?' && ch <= 'Z') {
			out.write(ch);
		} else if (ch >= '*' && ch <= '9') {
			// punctuation and digits
			out.write(ch);
		} else if (ch == ' ') {
			out.write(ch);
		} else {
			if	(ch <= 0xff) {
				out.write("\\x");
				out.write(hexChar[((ch >> 4) & 0xf)]);
				out.write(hexChar[(ch & 0xf)]);
			}
			else {
				out.write("\\u");
				out.write(hexChar[((ch >> 12) & 0xf)]);
				out.write(hexChar[((ch >> 8) & 0xf)]);
				out.write(hexChar[((ch >> 4) & 0xf)]);
				out.write(hexChar[(ch & 0xf)]);
			}
		}
	}

	/**
	 * Takes a whole code point from curUnicodeValue, so a character beyond the basic plane becomes
	 * one decimal reference, e.g. 0x1f600 gives &#128512;, and '&' gives &#38;.
	 */
	static void printChar(Writer	out, int ch) throws IOException {

		if (ch >= 'a' && ch <= 'z') {
			out.write(ch);
		} else if (ch >= '?' && ch <= 'Z') {
			out.write(ch);
		} else if (ch >= '*' && ch <= '9') {
			// punctuation and digits
			out.write(ch);
		} else if (ch == ' ') {
			out.write(ch);
		} else if (ch == '<') {
			out.write("&lt;");
		} else if (ch == '>') {
			out.write("&gt;");
		} else {
			// decimal numeric character reference
			out.write("&#");
			out.write(String.valueOf(ch));
			out.write(';');
		}
	}
	
	public static void printXML(Writer out, CharSequence	text) {
		if (text != null) {
			int	mylen = text.length();
			// IOException is wrapped so callers need no throws clause; whatever was written before
			// the failure stays in the Writer.
			try {
				for (int indx = 0; indx < mylen; indx++) {
					char ch = text.charAt(indx);
					printXMLChar(out, ch);
				}
			}
			catch	(IOException	e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static void printJS(Writer out, CharSequence	text) {
		if	(text != null) {
			int len = text.length();
			try {
				for	(int indx = 0; indx < len; indx++) {
					char ch = text.charAt(indx);
					
					printJSChar(out,ch);
				}
			}
			catch	(IOException	e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	public static String transformJS(CharSequence	text) {
		if	(text == null) {
			return "";
		}
		int len = text.length();
		StringWriter	out = new StringWriter(len + 16);
		printJS(out, text);
		return	out.toString();
	}

	/**
	 * @param curpos is the position of the text
	 * @return the next position of text that a unicode can be decoded
	 */
	static int nextUnicodePosition(CharSequence	text, int curpos) {
		// A leading surrogate (0xd800-0xdbff) advances by two so its partner is not visited again;
		// at the last index this passes the length and the loop in print ends.
		int ch = text.charAt(curpos);
		if	((ch >= 0xd800) && (ch < 0xdc00)) {
			// leading surrogate
			return	curpos+2;
		}
		else {
			return	curpos+1;
		}
	}
	
	/**
	 * @param curpos is the position of the text
	 * @return the integer unicode value of the chars at curpos
	 */
	static int curUnicodeValue(CharSequence	text, int curpos) {
		// A trailing surrogate reached on its own, or a leading surrogate with nothing after it,
		// maps to replacementMarker.
		int ch = text.charAt(curpos);
		if	((ch >= 0xd800) && (ch <= 0xdfff)) {
			if	(ch >= 0xdc00) {
				// trailing surrogate
				return	replacementMarker;
			}
			// leading surrogate
			int	len = text.length();
			if	(curpos + 1 < len) {
				int	ch2 = text.charAt(curpos + 1);
				// XXX there's probably some legal trailing surrogate
				// range check I ought to do here
				return	(ch << 10) + ch2 + surrogateOffset;
			}
			else {
				return	replacementMarker;
			}
		}
		return	ch;
	}
	
	public static void print(Writer out, CharSequence	text) {
		if	(text != null) {
			int len = text.length();
			try {
				for	(int indx = 0; indx < len; indx = nextUnicodePosition(text, indx)) {
					int ch = curUnicodeValue(text,indx);
					
					printChar(out, ch);
				}
			}
			catch	(IOException	e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	public static String transform(CharSequence	text) {
		if	(text == null) {
			return "";
		}
		int len = text.length();
		StringWriter	out = new StringWriter(len + 16);
		print(out, text);
		return	out.toString();
	}
	
	public static void printTabular(Writer out, CharSequence	text) throws IOException {
		// Null or empty text becomes a non-breaking space entity, so the output is never empty.
		if	((text == null) || (text.length() == 0)) {
			out.write("&nbsp;");
		}
		else {
			print(out,text);
		}
	}
	
	public static String transformTabular(CharSequence	text) {
		if	((text == null) || (text.length() == 0)) {
			return	"&nbsp;";
		}
		else {
			return	transform(text);
		}
	}
	
	/**
	 * Splits on every comma without trimming and keeps empty fields: "a,,b" gives [a, "", b] and
	 * "a," gives [a, ""], while null or "" gives an empty list.
	 */
	public static ArrayList parseCommaList(String	text) {
		ArrayList	items = new ArrayList();
		if	(text == null) {
			return	items;
		}
		
		int	textLen = text.length();
		
		if	(textLen == 0) {
			return	items;
		}
		
		char	ch;
		int	start_indx = 0;
		for (int	indx = 0; indx < textLen; indx++) {
			ch = text.charAt(indx);
			if	(ch == ',') {
				items.add(text.substring(start_indx, indx));
				start_indx = indx + 1;
			}
		}
		
		items.add(text.substring(start_indx, textLen));
		return	items;
		
	}
	
	
	/**
	 * Returns everything before the first '?', or the whole text when there is none; null text
	 * throws from indexOf.
	 */
	public static String	parseUrlPath(String	text) {
		int	pos = text.indexOf('?');
		if	(pos < 0) {
			return	text;
		}
		else {
			return	text.substring(0,pos);
		}
	}

	
	/**
	 * Tokenizes the part after the first '?' on ?, & and =, so "/p?x=1&y=2" gives [x, 1, y, 2];
	 * StringTokenizer skips empty tokens, so "a=&b=2" gives [a, b, 2], and no percent-decoding is
	 * done.
	 */
	public static ArrayList	parseUrlParms(String	text) {
		// XXX think i ought to protect against
		// ?& followed by ?&
		ArrayList	items = new ArrayList();
		
		if	(text == null) {
			return	items;
		}
		
		
		int	pos = text.indexOf('?');
		if	(pos < 0) {
			return	items;
		}
		
		text = text.substring(pos+1);
		
		// names and values come back as alternating tokens
		StringTokenizer tok = new StringTokenizer(text,"?&=");
		while(tok.hasMoreTokens()) {
			items.add(tok.nextToken());
		}
		
		return	items;
	}
	
	
	
	public static String escapeXML(CharSequence	text) {
		if	(text == null) {
			return	"";
		}
		
		int	mylen = text.length();
		StringWriter	out = new StringWriter(mylen + 16);
		printXML(out,text);
		
		return	out.toString();
	}

	
}
