/*
 * Lists AD application templates with their visibility and lists template files that failed to
 * parse. A visibility button posts a parameter whose name starts with "visibility" followed by a
 * template key. The constructor reads that name and flips the stored visibility of that template
 * before the page is built, so the table shows the new state. Users with write permission get
 * buttons and a create button; others see plain Yes/No values.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.core.Template;
import com.hp.amgr.core.TemplateFile;
import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.ui.sim2.components.DataTable;
import com.hp.amgr.ui.sim2.util.Href;
import com.hp.amgr.ui.sim2.util.Parms;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

public class TemplateScreen extends ConfigScreen {
	public static final String KEY = "tes"; 
	public static final String KEY_VSEAASS = "aassvse";
	public static final String TABTITLE = "AD Templates";
	public static final String DESCRIPTION = "AD application templates";
	public static final String ERRORDESCRIPTION = "AD application template errors";
	/**
	 * Prefix of the posted parameter name that carries a template key for a visibility toggle.
	 */
	public final static String VISIBILITY = "visibility";

	private final static String CONTEXTHELP_ID = "AdTemplateView";

	/**
	 * The toggle happens during construction, so every request carrying the parameter flips the
	 * value again.
	 */
	public TemplateScreen(PrintWriter out, Parms parmsIn, Parms parmsOut, HttpSession sessionIn) throws IOException {
		super(out, parmsIn, parmsOut, sessionIn);
		// do the toggle on visibility here
		String visupdatekey = parmsIn.getKeyStartingWith(VISIBILITY);
		if (visupdatekey != null && screenHasRWPermission()) {
			// Skips the prefix and one separator character after it, leaving the template key
			// string.
			Ukey tkey = new Ukey(visupdatekey.substring(VISIBILITY.length() + 1));
			Template t = data.getTemplate(tkey);
			// Unknown keys are ignored, so no visibility entry is set for a template that does not
			// exist.
			if (t != null) {
				boolean val = data.isTemplateVisible(tkey);
				data.setTemplateVisible(tkey, !val);
			}
		}
	}

	@Override
	protected String getContextHelpId() {
		return CONTEXTHELP_ID;
	}

	private void content() {

		separator();
		
		// Optional status message, escaped before output.
		String message = parmsIn.get1("t.del.msg");
		if (message != null) {
			out.println("<p><font color=red>SUCCESS:</font> "+HtmlUtil.transform(message));
		}

		// put up the template data table
		DataTable dt = new DataTable(out, parmsIn, parmsOut, session, "tes.t"); // need this to keep ids unique
		// The table ids "tes.t" and "tes.e" differ so the two tables on one page keep separate
		// ids.
		dt.setCollapsable(true);					
		dt.addHeadLeft(DESCRIPTION);
		dt.addHeaderColumn("Visible", "Visible - Are applications defined by this template visible? (Yes/No)");
		dt.addHeaderColumn("Name", "Template Name");
		dt.addHeaderColumn("Title", "Template Title");
		dt.addHeaderColumn("Version", "Version - Template version number");
		dt.addHeaderColumn("OS", "Operating System - To which template can be applied");
		dt.addHeaderColumn("OSver", "Operating System Version - To which template can be applied");
		dt.addHeaderColumn("Arch", "Architecture - To which template can be applied");
		
		dt.setSortColumn("Name");

		// With a null key array the table is still printed, with headers and no rows.
		Ukey[] templates = data.getTemplateKeys();
		if (templates != null) {
			for (int i = 0; i < templates.length; i++) {
				Template t = data.getTemplate(templates[i]);
				String rowControls = "";
				DataTable.DataTableRow row = new DataTable.DataTableRow(rowControls);

				// permissions
				if (screenHasRWPermission()) {
					// The button is named with the VISIBILITY prefix and the template key, which
					// the constructor reads on the next post.
					row.addButton(data.isTemplateVisible(t.getUkey()), t.getUkey().toString(), VISIBILITY);
				} else {
					row.addYN(data.isTemplateVisible(t.getUkey()));
				}
				
				// The name links to the "ots" view for this template.
				row.addLink(t.getName(), new Href("ots", t.getUkey(), tornoff));
				row.add(t.getTitle());
				row.add(t.getVersion());
				row.add(t.getOstype());
				row.add(t.getOsversion());
				row.add(t.getArch());
				
				dt.addRow(row);
			}
		} 
		dt.print();

		separator();

		DataTable dt1 = new DataTable(out, parmsIn, parmsOut, session, "tes.e"); // need this to keep ids unique
		dt1.setCollapsable(true);
		dt1.addHeadLeft(ERRORDESCRIPTION);
		dt1.addHeaderColumn("File", "File Name - Where error found");
		dt1.addHeaderColumn("Error", "Error Description");

		// Lists files whose parse failed, each with its error text.
		TemplateFile[] templateFiles = data.getErrorTemplateFiles();

		if (templateFiles != null) {
			for (int i = 0; i < templateFiles.length; i++) {
				DataTable.DataTableRow row = new DataTable.DataTableRow("");
				row.add(templateFiles[i].getName());
				row.add(templateFiles[i].getParseError());
				dt1.addRow(row);
			}
		}
		
		dt1.print();
		
	}

	public void print() {

		super.printTop();
		// The create button appears only with write permission and is printed before the tables.
		if (screenHasRWPermission()) {
			printCreateNewTemplButton();
		}
		try {
			content();
		} catch (Exception e) {
			printException(e);
			logger.warning("caught " + e);
		}

		super.printBottom();
	}
        
    /**
     * The onclick passes this screen's KEY so the create action can return to the template tab.
     */
    protected void printCreateNewTemplButton() {
         StringBuffer sb = new StringBuffer();
         sb.append("<div style=\"padding-top: 10px; padding-bottom: 0px;\">"); 
         sb.append("<div class=bWrapperUp><div><div><input class=\"hpButton\" value=\"Create new AD template\"");
         sb.append(" onclick='createNewTemplate(\""+TemplateScreen.KEY+"\");' type=\"button\"></div></div></div>");
         sb.append("</div><div class=clearFloats></div>");
         out.println(sb.toString());
    }
}
