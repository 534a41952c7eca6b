/*
 * Renders a debug-only HTML screen that shows a red warning and then a table of VSE workloads.
 * print writes the inherited page top, then the content, then the inherited page bottom. Rows come
 * from the workload ids returned by data, each looked up one at a time and turned into one row of
 * eight cells. Any exception raised while building the table is printed into the page and logged
 * instead of propagated.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.core.VseWorkload;
import com.hp.amgr.ui.sim2.components.DataTable;
import com.hp.amgr.ui.sim2.util.Parms;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

public class WorkloadScreen extends ConfigScreen {

	public static final String KEY = "wls";
	public static final String TABTITLE = "Workloads";
	public static final String DESCRIPTION = "Workloads";
	public static final String VISIBILITY = "visibility";

	private static final String CONTEXTHELP_ID = "AdWorkloadView";

	//--------------------------------------------
	// protected String getContextHelpId()
	protected String getContextHelpId() {
		return CONTEXTHELP_ID;
	}

	//----------------------------------------------------
	public WorkloadScreen(
		PrintWriter newOut,
		Parms newParmsIn,
		Parms newParmsOut,
		HttpSession newSession
	) throws IOException {
		super(newOut,newParmsIn,newParmsOut,newSession);
	}

	//----------------------------------------------------
	private void content() {

		separator();
		out.println("<span style='color:red;'>");
		out.println("Warning: This is a debug mode only screen");
		out.println("</span>");
		separator();

		// The table writes to the same writer and uses the same parameters and session as the
		// screen, so its markup lands inside this page.
		DataTable dt = new DataTable(out, parmsIn, parmsOut, session, "wls.w");
		dt.setCollapsable(false);
		dt.addHeadLeft("Workloads");
		dt.addHeaderColumn("Name","Workload Name");
		dt.addHeaderColumn("ID","Workload ID");
		dt.addHeaderColumn("Procmap","Workload procmap filename");
		dt.addHeaderColumn("Mapping","Workload mapping bitmask");
		dt.addHeaderColumn("Host(s)","Workload hosts");
		dt.addHeaderColumn("App(s)","Workload applications");
		dt.addHeaderColumn("Created","Time when workload was created");
		dt.addHeaderColumn("Modified","Time when workload was last modified");

		String[] workloads = data.getVseWorkloadIds();
		// A null id array still leaves the table printed, with headers and no rows.
		if (workloads != null) {
			for (int i = 0; i < workloads.length; i++) {
				VseWorkload w = data.getVseWorkload(workloads[i]);
				DataTable.DataTableRow row = new DataTable.DataTableRow("");
				// Cells must be added in the same order as the header columns above, or values
				// appear under the wrong headings.
				row.add(w.getName());
				row.add(w.getId());
				row.add(w.getProcmap());
				row.add(w.getMapping());
				row.add(w.getHostNames());
				row.add(w.getApplicationNames());
				// The creation and modification times go through addTime rather than add, so those
				// two cells get the table's time handling.
				row.addTime(w.getCtime());
				row.addTime(w.getMtime());
				dt.addRow(row);
			}
		}
		dt.print();
	}

	public void print() {
		super.printTop();
		// Catching here lets printBottom still run, so the page is closed even after a failure
		// partway through the table.
		try {content();} catch(Exception e) {
			printException(e);
			logger.warning("caught " + e);
		}
		super.printBottom();
	}

} // end of class WorkloadScreen
