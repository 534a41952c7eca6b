/*
 * Renders an HTML data table that supports sorting, include and exclude filters, paging and row
 * selection, and keeps each table's state in parameters whose names start with the table id.
 * Callers add header columns and DataTableRow objects, then call print. Each row holds typed
 * cells, and each cell carries a display label and a comparable value. print first runs
 * updateState, which reads the sort, filter, page and selection parameters, builds visibleRows,
 * sorts it with the inner comparator and saves the updated state. print then writes the heading,
 * the page controls, the column headers and only the rows of the current page.
 */
package com.hp.amgr.ui.sim2.components;

import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.ui.sim2.util.Format;
import com.hp.amgr.ui.sim2.util.Href;
import com.hp.amgr.ui.sim2.util.Parms;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

public class DataTable extends Component {

	static Logger logger = Logger.getLogger("am.servlet");
	
	public static final String PARM_BUCKETSIZE = "bucketsize";
	/**
	 * Page sizes that are defined here; the constructor reads the actual size from the
	 * PARM_BUCKETSIZE parameter, and DEFAULT_BUCKETSIZE is the default passed to that read.
	 */
	public static final int[] allowedBucketsizes = {5, 10, 20, 50,
		100, 200, 500};
	public static final int DEFAULT_BUCKETSIZE = 50;

	/**
	 * Set in the constructor from the table id, a colon and parmsIn.getKey().
	 */
	String tsKey = null;
	String id = null;		// <id> a unique table identifier
	/**
	 * Both heading strings are printed as given, without HTML escaping.
	 */
	String headLeft = null;
	String headRight = null;

	/**
	 * The comparator multiplies every result by sortDirection, so negating it, as updateState
	 * does, reverses the order.
	 */
	static final int SORT_ASCND = 1;
	static final int SORT_DSCND = -1;
	String sortColumnName = null;	// <tab>.sortcol
	/**
	 * Indexes both headerColumns and each row's cells, and counts the check column, so header and
	 * cell positions line up.
	 */
	int sortColumnIndex = 0;	// corresponds to sortColumnName
	int sortDirection = SORT_ASCND;	// <tab>.sortdir

	/**
	 * A non-static inner class, so it reads sortColumnIndex and sortDirection at the moment
	 * Collections.sort runs.
	 */
	DataTableRowComparator comparator = new DataTableRowComparator();

	Vector headerColumns = new Vector();
	Vector rows = new Vector();
	/**
	 * Rebuilt on every updateState call from rows, then sorted; paging, row counts and
	 * getSelectedRows all work on this list.
	 */
	Vector visibleRows = new Vector();	// subset of rows after filter
	Boolean collapsable = new Boolean(true);	// shows expand/collapse ctrl
	boolean collapsed = false;		// show header only? <tab>.collapsed

	static Hashtable tableStates = new Hashtable();	
	static final long CLEANUP_INT = (1000 * 30);	// 30 secs
	static long lastCleanup = System.currentTimeMillis();

	/**
	 * bucket is the current 1-based page; lastBucket is the visible row count divided by
	 * bucketSize and rounded up, so 120 rows at 50 per page give 3.
	 */
	int bucket;
	int bucketSize = DEFAULT_BUCKETSIZE;
	int lastBucket = 0;	// 1-based, 0 indicates no entries
	/**
	 * Page links are printed in groups of this many.
	 */
	static final int MAX_BUCKET_CONTROLS = 10;
	
	// filtering
	Vector<String> filterStrings = null;
	/**
	 * Parallel lists: entry i of filterTypes is "i" when a row must contain filterStrings entry i,
	 * and "e" when the row must not contain it.
	 */
	Vector<String> filterTypes = null;
	
	// selected: "all" or comma-separated row ids
	String selected = null;
	Vector<String> selectedRows = null;
	/**
	 * Set by setSelectRowIds; while it is true, updateState does not read selection parameters.
	 */
	boolean initialSetSelectedRows = false;
	
	/**
	 * One table row: cells are stored in the order they are added, and that order must match the
	 * header columns. A row with a span set prints as a single cell instead.
	 */
	public static class DataTableRow {

		/**
		 * getValue feeds the comparator, getLabel is the fallback compare key, and toString is
		 * what DataTableRow.contains matches against filter strings.
		 */
		private abstract class Cell {

			abstract Object getValue();

			abstract String getLabel();

			abstract void print(PrintWriter pw, boolean sorted);

			public abstract String toString();
		}

		/**
		 * Has no value or label, so the comparator treats it as empty and filters never match it.
		 * In print, the flag means checked rather than sorted.
		 */
		private class CheckCell extends Cell {

			Object getValue() {
				return null;
			}

			String getLabel() {
				return null;
			}

			public String toString() {
				return null;
			}

			void print(PrintWriter pw, boolean checked) {
				if (checked) {					
					pw.println("            <td class=dtCell><img src=img/check2.gif " +
							"onclick=\"dtUnselect(this);\"></td>");
				} else {					
					pw.println("            <td class=dtCell><img src=img/uncheck.gif " +
							"onclick=\"dtSelect(this);\"></td>");
				}
			}  
		}

		/**
		 * The label is the HTML shown in the cell; the value is the object that is sorted.
		 */
		private class ValueCell extends Cell {

			Object value = null;
			String label = null;

			ValueCell(String label, Object value) {
				this.label = label;
				this.value = value;
			}

			Object getValue() {
				return value;
			}

			String getLabel() {
				return label;
			}

			public String toString() {
				return label;
			}

			void print(PrintWriter pw, boolean sorted) {
				String s = label;
				// An empty or null label becomes a non-breaking space so the cell still renders.
				if (s == null || s.length() < 1) {
					s = "&nbsp;";
				}
				if (sorted) {
					pw.println("            <td class=sorted>" + s + "</td>");
				} else {
					pw.println("            <td class=dtCell>" + s + "</td>");
				}
			}
		}

		/**
		 * Without an explicit value, getValue falls back to the title, so the link sorts as a
		 * case-insensitive string.
		 */
		private class LinkCell extends Cell {

			String title = null;
			Href href = null;
			Object value = null;

			LinkCell(String title, Href href) {
				this.title = title;
				this.href = href;
				this.value = null;
			}

			LinkCell(String title, Href href, Object value) {
				this.title = title;
				this.href = href;
				this.value = value;
			}

			Object getValue() {
				if (value != null) {
					return value;
				}
				return title;
			}

			String getLabel() {
				return title;
			}

			public String toString() {
				return title;
			}

			void print(PrintWriter pw, boolean sorted) {
				if (sorted) {
					pw.println("            <td class=sorted>" + href.getLinkHtml(title) + "</td>");
				} else {
					pw.println("            <td class=dtCell>" + href.getLinkHtml(title) + "</td>");
				}
			}
		}

		/**
		 * The submit button's name is the name argument, a colon and the key, so name "on" with
		 * key "r7" gives "on:r7". The label is always "Y/N", and the name field is never set.
		 */
		private class ButtonCell extends Cell {

			String key = null;
			boolean value = false;
			String name = null;
			String label = null;

			ButtonCell(boolean value, String key, String name) {
				this.value = value;
				this.key = name + ":" + key;
				this.label = "Y/N";
			}

			Object getValue() {
				// Returns a boxed Boolean, so two button cells compare through the comparator's
				// Boolean branch.
				return value;
			}

			String getLabel() {
				return label;
			}

			public String toString() {
				return value ? "Y" : "N";
			}

			/**
			 * Shows the current Y or N in bold, followed by the button.
			 */
			void print(PrintWriter pw, boolean sorted) {
				String currentVal = toString();
				if (sorted) {
					pw.println("            <td class=sorted><b>" + currentVal + "</b>&nbsp;" +
							"<div><div><input type=submit" + " class=hpButtonSmall name=\"" + 
							key + "\" value='" + label + "'>" +
							"</div></div>" + "</td>");
				} else {
					pw.println("            <td class=dtCell><div><b>" + currentVal + "</b>&nbsp;" +
							"<input type=submit" + " class=hpButtonSmall name=\"" + 
							key + "\" value='" + label + "'>" +
							"</div>" + "</td>");
				}
			}
		}

		String id = null;
		Vector columns = new Vector();
		/**
		 * A value above zero makes print emit one cell spanning that many columns, and the regular
		 * cells are skipped.
		 */
		int spanColumns = 0;
		String spanString = null;
		String spanStringColor = null;

		public DataTableRow(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		/**
		 * Vector.get throws ArrayIndexOutOfBoundsException if this row has fewer cells than the
		 * index.
		 */
		public Object getCellValue(int index) {
			Cell c = (Cell) columns.get(index);
			return c.getValue();
		}

		public String getCellLabel(int index) {
			Cell c = (Cell) columns.get(index);
			return c.getLabel();
		}

		public void addCheck() {
			columns.add(new CheckCell());
		}

		/**
		 * Escaped with HtmlUtil.transform and stored as both label and value, so the cell sorts as
		 * a case-insensitive string.
		 */
		public void add(String value) {
			String safeValue = HtmlUtil.transform(value);
			columns.add(new ValueCell(safeValue, safeValue));
		}
		
		/**
		 * A null or empty array gives an empty cell, which sorts with the other empty cells.
		 * Otherwise each entry is escaped and the entries are joined with <br>, so {"a","b"}
		 * becomes "a<br>b".
		 */
		public void addList(String[] values){
			if(null == values || values.length == 0) {
				columns.add(new ValueCell("", ""));
				return;
			}
			
			StringBuffer sb = new StringBuffer(HtmlUtil.transform(values[0]));
			for(int i = 1; i < values.length; i++){
				sb.append("<br>").append(HtmlUtil.transform(values[i]));
			}
			
			String value = sb.toString();
			columns.add(new ValueCell(value, value));
		}

		/**
		 * Stored and printed as given, without escaping.
		 */
		public void addImg(String image) {
			columns.add(new ValueCell(image, image));
		}

		public void addLink(String title, Href href) {
			columns.add(new LinkCell(HtmlUtil.transform(title), href));
		}

		public void addLink(int title, Href href) {
			columns.add(new LinkCell(Integer.toString(title), href));
		}

		/**
		 * The int sort value is boxed as Long, so these links sort numerically instead of by
		 * title.
		 */
		public void addLink(String title, Href href, int value) {
			columns.add(new LinkCell(HtmlUtil.transform(title), href, new Long(value)));
		}

		public void addLink(int title, Href href, int value) {
			columns.add(new LinkCell(Integer.toString(title), href, new Long(value)));
		}

		public void addButton(boolean value, String key, String name) {
			columns.add(new ButtonCell(value, key, name));
		}

		/**
		 * The comparator compares numbers only when both cells hold the same boxed type. An
		 * Integer cell and a Long cell in one column are compared by their labels instead.
		 */
		public void add(int value) {
			columns.add(new ValueCell(Integer.toString(value), new Integer(value)));
		}

		public void add(double value) {
			columns.add(new ValueCell(Double.toString(value), new Double(value)));
		}

		public void add(String label, double value) {
			columns.add(new ValueCell(label, new Double(value)));
		}

		/**
		 * Stores a Double, whereas addHz(long) stores a Long; mixing the two in one column falls
		 * back to label comparison.
		 */
		public void addHz(double value) {
			String s = Format.toHz(value);
			columns.add(new ValueCell(s, new Double(value)));
		}

		public void addPct(double value) {
			String s = Format.toPct(value);
			columns.add(new ValueCell(s, new Double(value)));
		}

		public void add(long value) {
			columns.add(new ValueCell(Long.toString(value), new Long(value)));
		}

		/**
		 * The Format helpers produce only the label; the raw number stays the sort value, so sizes
		 * and times sort numerically rather than by their text.
		 */
		public void addSize(long value) {
			String s = Format.toSize(value);
			columns.add(new ValueCell(s, new Long(value)));
		}

		public void addByte(long value) {
			String s = Format.toByte(value);
			columns.add(new ValueCell(s, new Long(value)));
		}

		public void addDur(long value) {
			String s = Format.toDuration(value);
			columns.add(new ValueCell(s, new Long(value)));
		}

		public void addInt(long value) {
			String s = Format.toInterval(value);
			columns.add(new ValueCell(s, new Long(value)));
		}

		public void addTime(long value) {
			String s = Format.toTime(value);
			columns.add(new ValueCell(s, new Long(value)));
		}

		/**
		 * Boolean.compareTo puts false before true in ascending order.
		 */
		public void add(boolean value) {
			columns.add(new ValueCell(Boolean.toString(value), new Boolean(value)));
		}

		public void addYN(boolean value) {
			columns.add(new ValueCell(value ? "Y" : "N", new Boolean(value)));
		}

		public void addHz(long value) {
			String s = Format.toHz(value);
			columns.add(new ValueCell(s, new Long(value)));
		}

		/**
		 * The text is printed unescaped; the color is written into a font tag only when it is not
		 * null.
		 */
		public void addSpan(int columns, String text, String color) {
			this.spanColumns = columns;
			this.spanString = text;
			this.spanStringColor = color;
		}

		public void addSpan(int columns, String text) {
			this.spanColumns = columns;
			this.spanString = text;
		}

		/**
		 * Needs whole-cell, case-sensitive equality with a cell's toString, not a substring match.
		 * Check cells return null and never match.
		 */
		public boolean contains(String item) {
			for (int i = 0; i < columns.size(); i++) {
				Cell c = (Cell) columns.get(i);
				String val = c.toString();
				if (val != null && val.equals(item)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * even selects the alternate row class, and the cell at sortCol gets the sorted class.
		 * selected only affects a CheckCell in the first column.
		 */
		public void print(PrintWriter pw, boolean even, int sortCol, boolean selected) {
			if (spanColumns > 0) {
				pw.print("<tr><td colspan=" + spanColumns + ">");
				if (spanStringColor != null) {
					pw.print("<font color=" + spanStringColor + ">");
				}
				pw.print(spanString);
				if (spanStringColor != null) {
					pw.print("</font>");
				}
				pw.print("</td></tr>");
				return;
			}

			String klass = "od";
			if (even) {
				klass = "altRowColor";
			}
			pw.print("         <tr class=" + klass + " onclick=\"dtPick(this);\"");
			if (id != null) {
				pw.print(" id=\"" + id + "\"");
			}
			pw.println(">");

			for (int i = 0; i < columns.size(); i++) {
				Cell c = (Cell) columns.get(i);
				// A check cell in the first column shows the row's selection state.
				if ((0 == i) && (c instanceof CheckCell)) {
					((CheckCell) c).print(pw, selected);
				} else {
					if (sortCol == i) {
						c.print(pw, true);
					} else {
						c.print(pw, false);
					}
				}
			}

			pw.println("         </tr>");
		}
	}

	/**
	 * Empty values sort after non-empty ones in ascending order and before them in descending
	 * order. Values of the same boxed type compare naturally, strings compare without regard to
	 * case, and mixed types fall back to labels.
	 */
	private class DataTableRowComparator implements Comparator {

		public int compare(Object obj1, Object obj2) {
			DataTableRow row1 = (DataTableRow) obj1;
			DataTableRow row2 = (DataTableRow) obj2;
			Object cell1 = row1.getCellValue(sortColumnIndex);
			Object cell2 = row2.getCellValue(sortColumnIndex);
			String c1Label = row1.getCellLabel(sortColumnIndex);
			String c2Label = row2.getCellLabel(sortColumnIndex);
			// empty cells are equal to each other
			if ((cell1 == null || cell1.toString().equals("")) && (cell2 == null || cell2.toString().equals(""))) {
				return 0;
			}
			// Returning sortDirection ranks row1 after row2 when ascending, so a null on the left
			// gives 1 and the empty row goes last.
			if (cell1 == null) {
				return sortDirection;
			}
			if (cell2 == null) {
				return sortDirection * -1;
			}
			if (cell1.toString().equals("")) {
				return sortDirection;
			}
			if (cell2.toString().equals("")) {
				return sortDirection * -1;
			}

			if (cell1 instanceof Integer
					&& cell2 instanceof Integer) {
				return ((Integer) cell1).compareTo((Integer) cell2) * sortDirection;
			}
			if (cell1 instanceof Double
					&& cell2 instanceof Double) {
				return ((Double) cell1).compareTo((Double) cell2) * sortDirection;
			}
			if (cell1 instanceof Long
					&& cell2 instanceof Long) {
				return ((Long) cell1).compareTo((Long) cell2) * sortDirection;
			}
			if (cell1 instanceof Boolean
					&& cell2 instanceof Boolean) {
				return ((Boolean) cell1).compareTo((Boolean) cell2) * sortDirection;
			}
			if (cell1 instanceof String
					&& cell2 instanceof String) {
				// Lowercasing both strings makes "apple" and "Banana" sort in alphabetical order.
				String c1 = cell1.toString().toLowerCase();
				String c2 = cell2.toString().toLowerCase();
				return c1.compareTo(c2) * sortDirection;
			}
			// Reached when the two value types differ, for example an Integer against a Long, or
			// any other value class.
			return c1Label.compareTo(c2Label) * sortDirection;
		}
	}

	/**
	 * isChk marks the selection checkbox column; name is the heading text that the sort column
	 * name is matched against.
	 */
	private class HeaderColumn {
		boolean isChk = false;
		String name = null;
		String tooltip = null;		// optional text for title tag tooltip
		String url = null;

		// Construct a checkbox header column.
		public HeaderColumn() {
			this.isChk = true;
		}

		// Construct a normal header column.
		public HeaderColumn(String name, String tooltip, String url) {
			this.name = name;
			this.tooltip = tooltip;
			this.url = url;
		}
	}

	/**
	 * Assertions run only when enabled in the JVM. The id prefixes every state parameter this
	 * table reads or saves.
	 */
	public DataTable(PrintWriter out, Parms parmsIn, Parms parmsOut,
			HttpSession session, String id) {
		super(out, parmsIn, parmsOut, session);
		assert id != null && id.length() > 0 : "null DataTable id";
		this.id = id;
		this.tsKey = id + ":" + parmsIn.getKey();	
		this.bucketSize = getParm(PARM_BUCKETSIZE, DEFAULT_BUCKETSIZE);
	}

	/**
	 * addTitle and addHeadLeft both set headLeft, so the later call wins.
	 */
	public void addTitle(String s) {
		assert s != null && s.length() > 0 : "null DataTable title";
		headLeft = s;
	}

	public void addHeadLeft(String s) {
		assert s != null && s.length() > 0 : "null DataTable left head";
		headLeft = s;
	}

	public void addHeadRight(String s) {
		assert s != null && s.length() > 0 : "null DataTable right head";
		headRight = s;
	}

	/**
	 * Add this first if rows use addCheck, because a row prints selection state only for a
	 * CheckCell in the first column.
	 */
	public void addHeaderColumnCheck() {
		headerColumns.add(new HeaderColumn());
	}

	public void addHeaderColumn(String name) {
		headerColumns.add(new HeaderColumn(name, null, null));
	}

	public void addHeaderColumn(String name, String tooltip) {
		headerColumns.add(new HeaderColumn(name, tooltip, null));
	}

	public void addRow(DataTableRow row) {
		rows.add(row);
	}

	public void add(DataTableRow row) {
		rows.add(row);
	}

	/**
	 * Returns null for an empty header list and also when the first header is the check column.
	 */
	private String getFirstColumnName() {
		if (headerColumns.size() < 1) {
			return null;
		}
		HeaderColumn header = (HeaderColumn) headerColumns.get(0);
		return header.name;
	}

	/**
	 * Records the name only if it matches a non-check header. updateState then passes it to
	 * getParm as the default for <id>.sortcol, so it must be called before print.
	 */
	public void setSortColumn(String name) {
		int index = -1;
		Enumeration e = headerColumns.elements();
		while (e.hasMoreElements()) {
			index++;
			HeaderColumn header = (HeaderColumn) e.nextElement();
			if (header.isChk) {
				continue;
			}
			String cur = header.name;
			if (cur != null && cur.equals(name)) {
				sortColumnName = name;
			}
		}
	}

	/**
	 * Like setSortDown, this sets the default that updateState passes to getParm for <id>.sortdir.
	 */
	public void setSortUp() {
		sortDirection = SORT_ASCND;
	}

	public void setSortDown() {
		sortDirection = SORT_DSCND;
	}

	public void setCollapsable(boolean b) {
		this.collapsable = new Boolean(b);
	}

	public void setCollapsed(boolean b) {	// default is false
		this.collapsed = new Boolean(b);
	}
	
	/**
	 * Works on visibleRows, so it reflects state only after print has run updateState. With "all"
	 * it returns every visible row in sorted order; otherwise it returns the visible rows whose
	 * ids are listed, and selected ids that are not visible are dropped.
	 */
	public DataTableRow[] getSelectedRows() {
		if (this.selected != null && this.selected.equals("all")) {
			logger.info("select all, visible row length is " +
					this.visibleRows.size());
			
			Vector<DataTableRow> vec = new Vector<DataTableRow>();
			for (int j = 0; j < this.visibleRows.size(); j++) {
				DataTableRow tmpDataTableRow = 
					(DataTableRow)this.visibleRows.get(j);
				
				vec.add(tmpDataTableRow);
			}
			
			DataTableRow[] dataTableRows = new DataTableRow[vec.size()];
			
			return vec.toArray(dataTableRows);
			
		} else if (null != selectedRows && visibleRows.size() >= 1
			&& selectedRows.size() >= 1) {

			Vector<DataTableRow> vec = new Vector<DataTableRow>();
			for (int j = 0; j < this.visibleRows.size(); j++) {
				DataTableRow tmpDataTableRow = 
					(DataTableRow)this.visibleRows.get(j);
				if (selectedRows.contains(tmpDataTableRow.id)) {
					vec.add(tmpDataTableRow);
				}
			}
			
			DataTableRow[] dataTableRows = new DataTableRow[vec.size()];
			 
			return vec.toArray(dataTableRows);
			
		} else {
			return new DataTableRow[0];
		}
	}

	/**
	 * startBucket is the zero-based first page of the group of ten that holds the current page, so
	 * bucket 13 gives 10 and links 11 to 20.
	 */
	private void printBucketControls(final int numVis) {
		StringBuffer sb = new StringBuffer();
		final int startBucket = ((bucket - 1) / MAX_BUCKET_CONTROLS) * MAX_BUCKET_CONTROLS;
		final String bid = id + ".bkt";
		// Counts the pages from the group start and caps them at ten: 125 rows at 50 per page on
		// page 3 give 125/50 = 2 plus 1 for the remainder, so 3 links.
		int numControls = (visibleRows.size() - (startBucket * bucketSize)) / bucketSize;
		if (visibleRows.size() % bucketSize != 0) {
			numControls++;
		}
		if (numControls > MAX_BUCKET_CONTROLS) {
			numControls = MAX_BUCKET_CONTROLS;
		}
		// Prev is a link only after the first page, and Next only before lastBucket. Each link
		// sends 'P', 'N' or a page number as <id>.bkt, which updateState reads.
		if (bucket > 1) {
			out.println("<a href=javascript:dtSelectBucket('" + bid + "','P')>Prev&#160;&#160;</a>");
		} else {
			out.println("Prev");
		}
		for (int i = 0; i < numControls; i++) {
			final int bLabel = i + startBucket + 1;
			// The current page is printed bold and is not a link.
			if ((i + startBucket) == (bucket - 1)) {
				out.println("<b>" + bLabel + "</b>");
			} else {
				out.println("<a href=javascript:dtSelectBucket('" + bid + "','" +
						bLabel + "')>" + bLabel + "</a>");
			}
			if (i < numControls - 1) {
				out.println("|");
			}
		}
		if (bucket < lastBucket) {
			out.println("<a href=javascript:dtSelectBucket('" + bid + "','N')>&#160;&#160;Next" + "</a>");
		} else {
			out.println("Next");
		}
	}

	/**
	 * The steps run in a fixed order: collapse and sort state, the sort column index, filters,
	 * visibleRows, lastBucket, the page, sorting, then selection. Paging needs the filtered count,
	 * and selection checks use visibleRows.
	 */
	private void updateState() {
		collapsed = getParm(id + ".collapsed", collapsed);
		saveParm(id + ".collapsed", collapsed);

		// The first header becomes the sort column when none was set; getParm may still replace it
		// from <id>.sortcol.
		if (sortColumnName == null) {
			sortColumnName = getFirstColumnName();
		}

		sortColumnName = getParm(id + ".sortcol", sortColumnName);
		sortDirection = getParm(id + ".sortdir", sortDirection);

		// A header click sends <id>.scol. Clicking the current column negates the direction, so 1
		// becomes -1; clicking another column switches to it and keeps the direction.
		String sortColumnNameIn = getParm(id + ".scol", null);
		if (sortColumnNameIn != null) {
			if (sortColumnNameIn.equals(sortColumnName)) {
				sortDirection = -sortDirection;
			} else {
				sortColumnName = sortColumnNameIn;
			}
		}
		saveParm(id + ".sortcol", sortColumnName);
		saveParm(id + ".sortdir", sortDirection);

		// Counts check columns while searching, so the index matches cell positions. A name with
		// no match leaves the index at 0.
		sortColumnIndex = 0;
		int idx = -1;
		Enumeration e = headerColumns.elements();
		while (e.hasMoreElements()) {
			idx++;
			HeaderColumn header = (HeaderColumn) e.nextElement();
			if (header.isChk) {
				continue;
			}
			if (header.name.equals(sortColumnName)) {
				sortColumnIndex = idx;
				break;
			}
		}

		//  manage current filter states
		boolean filtersChanged = false;
		// Filter lists are restored from their saved string form on each call.
		filterStrings = deStringify(getParm(id + ".filtstr", null));
		filterTypes = deStringify(getParm(id + ".filttyp", null));
		
		// The command is clear, addi, adde or del, and the filter string comes from <id>.fstr; del
		// removes only the first matching entry.
		String fcmd = getParm(id + ".fcmd", null);	// <tab>.fcmd
		if (fcmd != null) {
			assert filterStrings.size() == filterTypes.size() :
					"unbalanced string and type lists";
			if (fcmd.equals("clear")) {
				filterStrings = null;
				filterTypes = null;
				// Any filter change sends the page back to 1 below.
				filtersChanged = true;
				
			} else if (fcmd.equals("addi")) {
				String fstr = getParm(id + ".fstr", null);
				if (fstr != null) {
					filterStrings.add(fstr);
					filterTypes.add("i");
					filtersChanged = true;
				} else {
					assert false : "missing filter command for: " + fcmd;
				}
				
			} else if (fcmd.equals("adde")) {
				String fstr = getParm(id + ".fstr", null);
				if (fstr != null) {
					filterStrings.add(fstr);
					filterTypes.add("e");
					filtersChanged = true;
				} else {
					assert false : "missing filter command for: " + fcmd;
				}
				
			} else if (fcmd.equals("del")) {
				String fstr = getParm(id + ".fstr", null);
				if (fstr != null) {
					for (int i = 0; i < filterStrings.size(); i++) {
						String s = filterStrings.get(i);
						if (s.equals(fstr)) {
							filterStrings.remove(i);
							filterTypes.remove(i);
							filtersChanged = true;
							break;
						}
					}
				} else {
					assert false : "missing filter command for: " + fcmd;
				}
				
			} else {
				assert false : "unknown filter command: " + fcmd;
			}
			
			saveParm(id + ".filtstr", reStringify(filterStrings));
			saveParm(id + ".filttyp", reStringify(filterTypes));
		}

		// build the visibleRows vector based on active filters
		visibleRows = new Vector();
		for (int r = 0; r < rows.size(); r++) {
			DataTableRow row = (DataTableRow) rows.get(r);
			boolean isin = true;
			// presume filterStrings and filterTypes are synced
			if (filterStrings != null) {
				for (int f = 0; f < filterStrings.size(); f++) {
					if (filterTypes.get(f).equals("i")) {
						if (row.contains(filterStrings.get(f))) {
						} else {
							isin = false;
						}
					} else if (filterTypes.get(f).equals("e")) {
						if (row.contains(filterStrings.get(f))) {
							isin = false;
						}
					}
				}
			}
			if (isin) {
				visibleRows.add(row);
			}
		}

		// lastBucket is 0 when no rows are visible.
		lastBucket = visibleRows.size() / bucketSize;
		if (visibleRows.size() % bucketSize != 0) {
			lastBucket++;
		}

		if (filtersChanged) {
			bucket = 1;
		} else {
			bucket = getParm(id + ".bucket", 1);
		}
		// 'P' and 'N' step by one within the page range, and a number is clamped to 1..lastBucket,
		// so "7" with 3 pages gives 3. Integer.parseInt throws on a non-numeric value, which print
		// catches before anything is written.
		final String bucketIn = getParm(id + ".bkt", null);
		if (bucketIn != null) {
			if (bucketIn.equals("P")) {
				bucket--;
				if (bucket < 1) {
					bucket = 1;
				}
			} else if (bucketIn.equals("N")) {
				bucket++;
				if (bucket > lastBucket) {
					bucket = lastBucket;
				}
			} else {
				bucket = Math.max(1, Math.min(Integer.parseInt(bucketIn), lastBucket));
			}
			saveParm(id + ".bucket", bucket);
		} else {
			// rescale the page for a changed bucket size and keep it within the visible rows
			if (bucket != 1) {
				bucket = updateBucket();
				saveParm(id + ".bucket", bucket);
			}
			saveParm(id + ".usedbucketsize", bucketSize);
		}

		// Sorting after the page is chosen is fine, because paging depends only on the row count.
		Collections.sort(visibleRows, comparator);
		
		if (!initialSetSelectedRows) {
			this.selected = getParm(id + ".selected", null);
			// With "all", selectedRows is not parsed and stays as it was.
			if (this.selected != null && !this.selected.equals("all")) {
				this.selectedRows = deStringify(this.selected, ",");
			}
			String tmpRowId;
			// <id>.selectedRow adds one id without duplicates. <id>.unselectedRow removes one;
			// under "all", it turns the selection into every visible id except that one.
			if ((tmpRowId = getParm(id + ".selectedRow", null)) != null) {
				if (null == this.selectedRows) {
					this.selectedRows = new Vector<String>();
					this.selectedRows.add(tmpRowId);
				} else {
					if (!this.selectedRows.contains(tmpRowId)) {
						this.selectedRows.add(tmpRowId);
					}
				}
			} else if ((tmpRowId = getParm(id + ".unselectedRow", null)) != null) {
				if (null != selected && selected.equals("all")) {
					// In this case, only the visible entries should be selected.
					if (isContained(visibleRows, tmpRowId)) {
						selectedRows = getSelectRowIds(visibleRows, tmpRowId);
						selected = reStringify(selectedRows, ",");
					}
				} else if ((null != selectedRows) && selectedRows.contains(tmpRowId)) {
					this.selectedRows.remove(tmpRowId);
				}
			}
			
			// A list that covers every visible row collapses to "all", so three visible rows all
			// listed give "all"; otherwise the list is written back as comma-separated text.
			if ((selected != null) && !selected.equals("all")) {
				if (isRowsAllSelected(visibleRows, selectedRows)) {
					selected = "all";
				} else {
					selected = reStringify(selectedRows, ",");				
				}
			}
		}

		// Saved on every call, including a null selection.
		saveParm(id + ".selected", selected);
	}

	/**
	 * The session attribute must be a numeric String; anything else is logged and no rescaling
	 * happens. Rescaling keeps the page's first row in view: page 5 at 10 per page starts at row
	 * 41, and at 20 per page (4*10)/20+1 gives page 3, covering rows 41-60. The loop then steps
	 * back while the page would start past the last visible row.
	 */
	private int updateBucket() {
		Object o = session.getAttribute(id + ".usedbucketsize");
		int usedBucketSize = 0;
		
		if (o != null) {
			try {
				String value = (String)o;
				usedBucketSize = Integer.parseInt(value);
			} catch (Exception e) {
				logger.warning("session attribute " + id + ".usedbucketsize" +
						" is not a valid number");
			}
			
			if (usedBucketSize != 0 && usedBucketSize != bucketSize) {
				bucket = ((bucket - 1) * usedBucketSize) / bucketSize + 1;
			}
		}
		
		int rowcount = visibleRows.size();
		
		while (bucket > 1 && (bucket - 1) * bucketSize >= rowcount) {
			bucket--;
		}
		
		return bucket;
	}

	/**
	 * Linear search by row id.
	 */
	private boolean isContained(Vector visibleRows, String tmpRowId) {
		for (int i = 0; i < visibleRows.size(); i++) {
			DataTableRow tableRow = (DataTableRow)visibleRows.get(i);
			if (tableRow.id.equals(tmpRowId)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Returns every visible id except the given one.
	 */
	private Vector<String> getSelectRowIds(Vector visibleRows, String tmpRowId) {
		Vector<String> vec = new Vector<String>();
		
		for (int i = 0; i < visibleRows.size(); i++) {
			DataTableRow tableRow = (DataTableRow)visibleRows.get(i);
			if (!tableRow.id.equals(tmpRowId)) {
				vec.add(tableRow.id);
			}
		}
		
		return vec;		
	}
	
	/**
	 * Presets the selection before print; updateState then skips the selection parameters but
	 * still saves selected. Vector.clone is a shallow copy, so later changes to the caller's
	 * vector do not reach selectedRows.
	 */
	public void setSelectRowIds(Vector<String> selRowVector) {
		selected = reStringify(selRowVector, ",");
		selectedRows = null;
		
		try {
			selectedRows = (Vector<String>)selRowVector.clone();
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		
		initialSetSelectedRows = true;		
	}
	
	/**
	 * True only when the sizes match and every visible id is listed; an empty visible list gives
	 * false.
	 */
	private boolean isRowsAllSelected(Vector visibleRows, Vector<String> selectedRows) {
		if ((null == selectedRows) || visibleRows.size() == 0 ||
		visibleRows.size() != selectedRows.size()) {
			return false;
		}
		
		for (int i = 0; i < visibleRows.size(); i++) {
			DataTableRow tableRow = (DataTableRow)visibleRows.get(i);
			if (!selectedRows.contains(tableRow.id)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * start and end are 0-based and inclusive: at 50 per page with 120 visible rows, page 2 is
	 * 50..99 and page 3 is 100..119.
	 */
	@Override
	public void print() {
		try{
			updateState();

			final int numVis = visibleRows.size();
			int start = (bucket - 1) * bucketSize;
			int end = start + bucketSize - 1;
			if (end > (numVis - 1)) {
				end = (numVis - 1);
			}
			if (end >= visibleRows.size()) {
				end = visibleRows.size() - 1;
			}

			out.println("<div class=dtBlock id=" + this.id + ">");

			// A collapsible table gets a state-specific heading class and an expand or collapse
			// image.
			if (collapsable) {
				if (collapsed) {
					out.println("   <table class=dtHeadCollapsed>");
				} else {
					out.println("   <table class=dtHeadExpanded>");
				}
			} else {
				out.println("   <table class=dtHead>");
			}
			out.println("      <tr>");
			out.println("         <td class=dtHeadLeft>");

			if (collapsable) {
				if (collapsed) {
					out.println("            <img src=img/win_expand.gif title=\"Expand table\" onclick=\"dtExpand(this);\">");
				} else {
					out.println("            <img src=img/win_shrink.gif title=\"Collapse table\" onclick=\"dtCollapse(this);\">");
				}
			}

			if (headLeft != null) {
				out.println("            " + headLeft);
			}

			// Shows "visible/total" when filters hide rows, for example "30/120".
			String s = null;
			if (numVis < rows.size()) {
				s = numVis + "/" + rows.size();
			} else {
				s = Integer.toString(rows.size());
			}

			// The range and page controls appear only when the rows do not fit on one page, for
			// example "(51-100 of 120) Page 2".
			if (numVis > bucketSize) {
				out.println("(" + (start + 1) + "-" + (end + 1) + " of " + s + ") Page " + bucket);
				printBucketControls(numVis);
			} else {
				out.println("(" + s + ")");
			}
			out.println("         </td> <!-- dtHeadLeft -->");

			out.println("         <td class=dtHeadRight>");

			// Lists each filter as type:string, escaped.
			if (filterStrings != null) {
				if (filterStrings.size() > 0) {
					out.print("<span id=\"filterInfo\">filter=");
				}
				for (int f = 0; f < filterStrings.size(); f++) {
					if (f > 0) {
						out.print(",");
					}
					out.print(HtmlUtil.transform(filterTypes.get(f) + ":" + filterStrings.get(f)));
				}
				if (filterStrings.size() > 0) {
					out.print("</span>");
				}
			}

			if (headRight != null) {
				out.println("            "+headRight);
			}
			out.println("         </td> <!-- dtHeadRight -->");

			out.println("      </tr>");
			out.println("   </table> <!-- dtHead -->");

			// The column headers and rows are written only when the table is expanded.
			if (!collapsed) {
				out.println("   <table border=0 cellpadding=0 cellspacing=0 class=dataTable>");

				out.println("      <thead>");
				out.println("         <tr class=captionRow>");

				for (int i = 0; i < headerColumns.size(); i++) {
					HeaderColumn hc = (HeaderColumn) headerColumns.get(i);
					if (hc.isChk) {
						// The header check image shows checked only when the selection is "all".
						if (null != selected && selected.equals("all")) {
							out.println("            <th><img src=img/check2.gif onclick=\"dtUnselectAll(this);\"></th>");
						} else {
							out.println("            <th><img src=img/uncheck.gif onclick=\"dtSelectAll(this);\"></th>");
						}
					} else {
						String tooltip = "";
						if (hc.tooltip != null) {
							tooltip = "title=\"" + hc.tooltip + "\"";
						}
						String id = "";
						String image = "";
						// Only the header at sortColumnIndex gets the direction id and arrow
						// image; the name and tooltip are printed unescaped.
						if (sortColumnIndex == i) {
							if (sortDirection == SORT_ASCND) {
								id = " id=sa";
								image = "<img src=img/sortup10x20.png>";
							} else {
								id = " id=sd";
								image = "<img src=img/sortdn10x20.png>";
							}
						}
						out.println("            <th onclick=\"dtSort(this);\"" +
								id + ">" +
								"<div style=\"float:left;\" " + tooltip + ">" +
								hc.name + "</div>" +
								"<div style=\"float:right;\">" + image + "</div>" +
								"</th>");
					}
				}
				out.println("         </tr>");
				out.println("      </thead>");
				out.println("      <tbody>");

				if (visibleRows.size() > 0) {
					logger.info("visibleRows.size()=" + visibleRows.size() + " "
						+ "start=" + start + " end=" + end);
					// Only the current page's rows are printed, and row shading follows the
					// absolute index i.
					for (int i = start; i <= end; i++) {
						DataTableRow row = (DataTableRow) visibleRows.get(i);
						// A row is shown selected when the selection is "all" or its id is listed.
						if (((null != selected) && selected.equals("all")) ||
							((null != selectedRows) && selectedRows.contains(row.id)) ) {
							row.print(out, (i % 2) == 0, sortColumnIndex, true);
						} else {
							row.print(out, (i % 2) == 0, sortColumnIndex, false);
						}
					}
				}
				out.println("      </tbody>");
				out.println("   </table> <!-- dtTable -->");
			}

			out.println("</div> <!-- dtBlock -->");

		} catch (Exception e) {
			logger.severe("In com.hp.amgr.ui.sim2.components.DataTable: " +
					"caught exception " + e);
			StackTraceElement[] st = e.getStackTrace();
			for (int i = 0; i < st.length; i++) {
				logger.severe(st[i].toString());
			}
		}
	}
}
