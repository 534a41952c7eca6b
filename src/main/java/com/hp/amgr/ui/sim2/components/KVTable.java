/*
 * Collects key/value rows as ready-made HTML and prints them as one table with alternating row
 * classes. The add methods format values with Format, render booleans as text or radio buttons,
 * and build select lists. When editable is set, they emit form inputs instead of plain text, so
 * setEditable must be called before the rows it should affect are added. width starts at 2 and
 * becomes 3 once any three-cell row is added. Rows read width only at print time, so every row
 * follows the final width.
 */
package com.hp.amgr.ui.sim2.components;

import com.hp.amgr.ui.sim2.util.Format;
import com.hp.amgr.ui.sim2.util.Href;
import com.hp.amgr.ui.sim2.util.Parms;

import java.io.PrintWriter;
import java.util.Vector;

/**
	<pre>
	Collects key/value rows and prints them as a complete table.
	</pre>
**/

public class KVTable extends Component {
	/**
	 * This is the number of table columns, 2 or 3, used for colspans when rows print.
	 */
	int width;
	/**
	 * These constants open and close a one-cell bordered table around content.
	 */
	public static final String ENCLOSING_TABLE_OPEN = "<table class=kvBorderTable><tr><td>";
	public static final String ENCLOSING_TABLE_CLOSE = "</td></tr></table><!-- class=kvBorderTable -->";

	private class Row {
		String key, value1, value2;

		/**
		 * A row with both values null prints as a caption spanning all columns.
		 */
		Row(String key) {
			this.key = key;
			value1 = value2 = null;
		}
		Row(String key, String value) {
			this.key = key;
			// A null value becomes "", so a key/value row is never mistaken for a caption row.
			this.value1 = value == null ? "" : value;
			value2 = null;
		}
		Row(String key, String value1, String value2) {
			this.key = key;
			this.value1 = value1 == null ? "" : value1;
			this.value2 = value2 == null ? "" : value2;
		}

		void print(PrintWriter pw, boolean even) {
			String klass = "od";
			if (even) klass = "ev";

			// Caption rows put the key in a header cell spanning width columns.
			if (value1 == null && value2 == null) {
				String s = "   <tr class=captionRow>";
				s += "<th colspan=" + width + ">" + key + "</th>";
				s += "</tr>";
				pw.println(s);
			} else {
				String s = "";
				// Even-indexed rows get altRowColor and odd rows get normRowColor.
				if (even) {
					s = "   <tr class=altRowColor>";
				} else {
					s = "   <tr class=normRowColor>";
				}
				// A row without a key puts its value in one cell across all columns.
				if (key == null) {
					s+= "<td class=r colspan="+width+">"+value1+"</td>";
				} else {
					s+= "<td class=r>"+key+"</td>";
					s+= "<td class=r";
					// In a three-column table a single value spans two cells to keep columns
					// aligned. For example, width 3 with key "CPU" and value "5%" gives one key
					// cell and one cell with colspan=2.
					if (value2==null && width == 3) s+= " colspan=2";
					s+= ">"+value1+"</td>";
					if (value2 != null) s+= "<td class=r>"+value2+"</td>";
				}
				s += "</tr>";
				pw.println(s);
			}
		}
	}

	@SuppressWarnings("unchecked")
	Vector rows = null;
	boolean editable = false;

	public KVTable(PrintWriter out, Parms parmsIn, Parms newOut) {
		super(out, parmsIn, newOut); width = 2;
		this.rows = new Vector();
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	@SuppressWarnings("unchecked")
	public void add(String value) {
		this.rows.add(new Row(null, value));
	}

	@SuppressWarnings("unchecked")
	public void add(String key, String value) {
		this.rows.add(new Row(key, value));
	}

	@SuppressWarnings("unchecked")
	public void addLink(String key, String title, Href href) {
		String s = href.getLinkHtml(title);
		this.rows.add(new Row(key, s));
	}

	@SuppressWarnings("unchecked")
	public void addText(String key, String value) {
		if (editable) {
			// Double quotes in the value become &quot; so the value stays inside the attribute.
			value = "<input type=text name="+key+" value=\""+value.replace("\"", "&quot;")+"\">";
		}
		this.rows.add(new Row(key, value));
	}

	@SuppressWarnings("unchecked")
	public void addText(String key, String value, boolean warning) {
		if (editable) {
			value = "<input type=text name="+key+" value=\""+value.replace("\"", "&quot;")+"\">";
			if (warning) {
				// The red warning marker is only added in editable mode.
				key  = "<font color=red>"+key+"</font>";
			}
		}
		this.rows.add(new Row(key, value));
	}
	@SuppressWarnings("unchecked")
	public void addText(String key, String value, boolean warning, boolean isRequiredField) {
		if (editable) {
			value = "<input type=text name="+key+" value=\""+value.replace("\"", "&quot;")+"\">";
			// The asterisk is added before the red wrapper. For example, key "Name" becomes "<font
			// color=red>Name*</font>", while the input keeps the plain name "Name" because it was
			// built first.
			if(isRequiredField)
				key+="*";
			if (warning) {
				key  = "<font color=red>"+key+"</font>";
			}
		}
		this.rows.add(new Row(key, value));
	}

	@SuppressWarnings("unchecked")
	public void addSelect(String key, String name, String value, String[] values) {
		if (editable) {
			String s = "";
			// The form field name falls back to the key.
			if(name==null)
				name=key;
			s = "<select name=\""+name+"\">";
			for (int i = 0; i < values.length; i++) {
				// a value of "(any)" selects the empty option
				if (values[i].equals(value) || ( values[i].equals("") && "(any)".equals(value) ) ) {
					s += "<option value=\""+values[i]+"\" selected>" + values[i] + "</option>";
				} else {
					s += "<option value=\""+values[i]+"\">" + values[i] + "</option>";
				}
			}
			s += "</select>";
			// When not editable, the current value is shown as plain text instead of a list.
			value = s;
		}
		this.rows.add(new Row(key, value));
	}

	@SuppressWarnings("unchecked")
	public void addSelect(
		String key,
		String name1, String value1, String[] values1,
		String name2, String value2, String[] values2
	) {
		// The width grows to 3 even when not editable, since the row always has two values.
		width = 3;
		// Both lists call kvSelect() on change, a function the page must provide.
		String onchange = " onchange=\"kvSelect();\"";
		if (editable) {
			String s1 = "";
			s1 = "<select name=\""+name1+"\"" + onchange + ">";
			for (int i = 0; i < values1.length; i++) {
				if (values1[i].equals(value1)) {
					s1 += "<option value=\""+values1[i]+"\" selected>" + values1[i] + "</option>";
				} else {
					s1 += "<option value=\""+values1[i]+"\">" + values1[i] + "</option>";
				}
			}
			s1 += "</select>";
			value1 = s1;

			String s2 = "";
			s2 = "<select name=\""+name2+"\"" + onchange + ">";
			for (int i = 0; i < values2.length; i++) {
				if (values2[i].equals(value2)) {
					s2+="<option value=\""+values2[i]+"\" selected>" + values2[i] + "</option>";
				} else {
					s2+="<option value=\""+values2[i]+"\">" + values2[i] + "</option>";
				}
			}
			s2 += "</select>";
			value2 = s2;
		}
		this.rows.add(new Row(key, value1, value2));
	}

	@SuppressWarnings("unchecked")
	public void addOneliner(String key, String value, String suffix) {
		String s = "";
		if (editable) {
			// The suffix is appended after a space in both modes, so units show beside the input
			// or the text.
			s = "<input size=10 type=text name=\""+key+"\" value=\"" + value + "\">";
			if (suffix != null && suffix.length() > 0) {
				s += " " + suffix;
			}
		} else {
			s = value;
			if (suffix != null && suffix.length() > 0) {
				s += " " + suffix;
			}
		}
		this.rows.add(new Row(key, s));
	}

	public void addOneliner(String key, String value) {
		addOneliner(key, value, null);
	}

	@SuppressWarnings("unchecked")
	public void add(String key, int value) {
		this.rows.add(new Row(key, Integer.toString(value)));
	}

	@SuppressWarnings("unchecked")
	public void add(String key, long value) {
		this.rows.add(new Row(key, Long.toString(value)));
	}

	@SuppressWarnings("unchecked")
	public void add(String key, long value1, long value2) {
		// The two numbers are joined by a slash; for example, 3 and 8 give "3/8".
		this.rows.add(new Row(key, Long.toString(value1) + "/" + Long.toString(value2)));
	}

	@SuppressWarnings("unchecked")
	public void add(String key, boolean value) {
		String s = "";
		if (editable) {
			// Two radio inputs share the key as name, and the one matching value is checked.
			s += "<input type=radio name=\""+key+"\" value=true" + (value?" checked":"") + ">true";
			s += "<input type=radio name=\""+key+"\" value=false" + (value?"":" checked") + ">false";
		} else {
			s = (value ? "true" : "false");
		}
		this.rows.add(new Row(key, s));
	}

	@SuppressWarnings("unchecked")
	public void addYN(String key, boolean value) {
		String s = "";
		if (editable) {
			s += "<input type=radio name=\""+key+"\" value=yes" + (value?" checked":"") + ">yes";
			s += "<input type=radio name=\""+key+"\" value=no" + (value?"":" checked") + ">no";
		} else {
			s = (value ? "yes" : "no");
		}
		this.rows.add(new Row(key, s));
	}

	@SuppressWarnings("unchecked")
	public void addPct(String key, double value) {
		this.rows.add(new Row(key, Format.toPct(value)));
	}

	@SuppressWarnings("unchecked")
	public void addHz(String key, double value) {
		this.rows.add(new Row(key, Format.toHz(value)));
	}

	@SuppressWarnings("unchecked")
	public void addPct(String key, double value, String href) {
		// The href string becomes the third cell, so the table switches to three columns.
		width = 3;
		this.rows.add(new Row(key, Format.toPct(value), href));
	}

	@SuppressWarnings("unchecked")
	public void addByte(String key, long value) {
		this.rows.add(new Row(key, Format.toByte(value)));
	}

	@SuppressWarnings("unchecked")
	public void addDivider(String text) {
		this.rows.add(new Row(text));
	}

	@SuppressWarnings("unchecked")
	public void addInt(String key, long value) {
		this.rows.add(new Row(key,Format.toInterval(value)));
	}

	@SuppressWarnings("unchecked")
	public void addDur(String key, long value) {
		this.rows.add(new Row(key,Format.toDuration(value)));
	}

	public void print() {
		out.println("<table class=kvTable>");
		// The first row has index 0 and so is treated as even.
		for (int i = 0; i < rows.size(); i++) {
			Row row = (Row)rows.get(i);
			row.print(out, i%2 == 0);
		}
		out.println("</table> <!-- class=kvTable -->");
		out.println("");
	}
} // end of class KVTable
