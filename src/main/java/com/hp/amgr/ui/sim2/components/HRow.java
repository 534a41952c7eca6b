/*
 * Lays out child components side by side as the cells of a one-row table, with optional raw HTML
 * printed before and after it. addButtons builds the button bar from the current edit, delete,
 * copy and create flags and the submit and delete-message settings. It freezes them into a Text
 * cell, so those settings must be made before it is called, and the bar's position is wherever it
 * falls in the add order. When print runs, a non-zero stamp is copied into parmsOut.
 */
package com.hp.amgr.ui.sim2.components;

import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.ui.sim2.util.Parms;

import java.io.PrintWriter;
import java.util.Vector;

public class HRow extends Component {
	@SuppressWarnings("unchecked")
	Vector components = new Vector();
	boolean editable,
					deletable,
					clonable,
					creatable;
	String url,
				 view;
	/**
	 * A stamp of 0 means none, and nothing is written to parmsOut.
	 */
	long stamp;
	String key;
	boolean bottom;

	public void alignBottom(boolean bottom) {
		this.bottom = bottom;
	}

	public HRow(PrintWriter out, Parms parmsIn, Parms newOut) {
		super(out, parmsIn, newOut);
			editable = deletable = clonable = creatable = false;
			url = null; view = null; stamp = 0;
			this.key = null;
			this.bottom = false;
			key = parmsIn.get1("key");
	}

	public void setForm(String url, String view, long stamp) {
			this.url = url; this.view = view; this.stamp = stamp;
	}

	public void setEditable(boolean editable) {
			this.editable = editable;
	}

	public void setDeletable(boolean deletable) {
			this.deletable = deletable;
	}

	public void setClonable(boolean clonable) {
			this.clonable = clonable;
	}

	public void setCreatable(boolean creatable) {
			this.creatable = creatable;
	}

	@SuppressWarnings("unchecked")
	public void add(Component c) {
		components.add(c);
	}
	@SuppressWarnings("unchecked")
	public void add(String s) {
		// Plain strings are wrapped in a Text component so they print like any other cell.
		components.add(new Text(out, this.parmsIn, this.parmsOut, s));
	}

	@SuppressWarnings("unchecked")
	public void addButtons() {
		// In edit mode the bar holds Submit and Cancel. Otherwise it holds Edit plus whichever of
		// Delete, Copy new and Create new are enabled.
		String s = "  <div class=buttonSet>";
		if (editable) {
			// Submit asks the browser for confirmation first; Cancel calls a cancel() function
			// that the page must define.
			s+="<div class=\"bWrapperUp bEmphasized\"><div><div><input type=submit class=hpButton name=dosubmit value=\""+submitValue+"\" onClick=\"return confirm('Submit and apply the change?');\">"
			+ "</div></div></div>";
			s+="<div class=bWrapperUp><div><div><input type=submit class=hpButton name=cancel value=Cancel onClick=\"return cancel();\"></div></div></div>";
		} else {
			s+="<div class=bWrapperUp><div><div><input type=submit class=hpButton name=edit value=Edit></div></div></div>";
			if (deletable)
				s+="<div class=bWrapperUp><div><div><input type=submit class=hpButton name='delete' value='Delete' onClick=\"return confirm('"+HtmlUtil.transformJS(deleteWarningMsg)+"');\">"
				+"</div></div></div>";
			if (clonable)
				s+="<div class=bWrapperUp><div><div><input type=submit class=hpButton name='copy' value='Copy new'></div></div></div>";
			if (creatable)
				s+="<div class=bWrapperUp><div><div><input type=submit class=hpButton name='new' value='Create new'></div></div></div>";
		}

		// The clearFloats div ends the floating buttons so later content starts below them.
		s+="</div><div class=clearFloats></div>";
		components.add(new Text(this.out, this.parmsIn, this.parmsOut, s));
	}

	public void print() {
		printHeader();
		String klass = "hRow";
		// The bottom flag only changes the table's CSS class.
		if (bottom) {
			klass = "hRowBottom";
		}
		if (stamp != 0) {
			parmsOut.set("stamp", stamp);
		}

		out.println("   <table class="+klass+">");
		out.println("      <tr>");
		// Each component gets its own table cell.
		for (int i = 0; i < components.size(); i++) {
			Component c = (Component)components.get(i);
			out.println("         <td>");
			c.print();
			out.println("         </td>");
		}
		out.println("      </tr>");
		out.println("   </table> <!-- class="+klass+"-->");
		printFooter();
	}

	/**
	 * header - if non-null then this will be printed before the row.
	 */
	private String header;

	/**
	 * footer - if non-null then this will be printed after the row.
	 */
	private String footer;

	public void setHeader(String header) {
		this.header = header;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	private void printHeader() {
		if (header != null) {
			out.println(header);
		}
	}

	private void printFooter() {
		if (footer != null) {
			out.println(footer);
		}
	}

	/**
	 * The confirmation message shown before an item is deleted.
	 */
	private String deleteWarningMsg = "Delete this item?";
	public void setDeleteWarningMsg(String msg) {
		this.deleteWarningMsg = msg;
	}

	/**
	 * The value of the submit button
	 */
	private String submitValue = "Submit";
	public void setSubmit(String value) {
		// A null or blank value is ignored and the previous label is kept, which starts as
		// "Submit".
		if (value!=null && !value.trim().equals("")) {
			this.submitValue=value;
		}
	}
} // end of class HRow
