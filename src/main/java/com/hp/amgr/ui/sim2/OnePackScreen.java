/*
 * Shows one package and lets users with read-write permission change its visibility. preprint()
 * applies any visibility change sent in the "new_visibility" request parameter and then delegates
 * to the superclass. content(), called from print(), reads visibility back from data, so a change
 * written in preprint() shows up if preprint() ran first. The page has a summary row, tables of
 * parent and child packages that link back to this screen ("ops"), and a list of the package's
 * files.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.io.HtmlUtil;
import com.hp.amgr.ui.sim2.components.DataTable;
import com.hp.amgr.ui.sim2.components.HRow;
import com.hp.amgr.ui.sim2.components.KVTable;
import com.hp.amgr.ui.sim2.components.Title;
import com.hp.amgr.ui.sim2.util.Href;
import com.hp.amgr.ui.sim2.util.Parms;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

public class OnePackScreen extends AmScreen
{
	public static final String KEY         = "ops";
	public static final String TABTITLE    = "-none-";
	public static final String VISIBILITY  = "visibility";

	private static final String CONTEXTHELP_ID = null; 

	public OnePackScreen(PrintWriter out, 
                        Parms parmsIn, 
                        Parms parmsOut, 
                        HttpSession session)
		throws IOException
	{
		super(out, parmsIn, parmsOut, session);
	}

    protected String getContextHelpId()
    {
    	return CONTEXTHELP_ID;
    }
    
	public void preprint()
	{
		// A change is written only when the parameter is present and the screen has read-write
		// permission. Any value other than exactly "true" or "false" is ignored.
		if (parmsIn.have( "new_"+ VISIBILITY ) && screenHasRWPermission())
		{
			Ukey myUkey = Ukey.make(key);
			String value = parmsIn.get1("new_"+ VISIBILITY);
			if ("true".equals(value))
			{
				data.setPackageVisibility(myUkey, true);
			}
			else if ("false".equals(value))
			{
				data.setPackageVisibility(myUkey, false);
			}
		}

		// The superclass preprint runs after the visibility has been stored.
		super.preprint();
	}


	private void content()
	{
		Ukey myUkey = Ukey.make(key);

		com.hp.amgr.core.Package p = data.getPackage(myUkey);
		if (p == null) 
		{
			out.println("<p>error: object not found: key: \""+ HtmlUtil.transform(key) +"\"");
			return;
		}


		Title ttle = new Title(out, parmsIn, parmsOut, "Package: " + p.getName());
		ttle.print();

		HRow hRow = new HRow(out, parmsIn, parmsOut);

		KVTable kvTable = new KVTable(out, parmsIn, parmsOut);
		kvTable.addDivider("Summary");
		kvTable.add("Name", HtmlUtil.transform(p.getName()));
		kvTable.add("Version", HtmlUtil.transform(p.getVersion()));
		kvTable.add("Title",  HtmlUtil.transform(p.getTitle()));
		kvTable.add("OS",     HtmlUtil.transform(p.getOstype()));
		kvTable.add("OSver",  HtmlUtil.transform(p.getOsversion()));
		kvTable.add("Arch",   HtmlUtil.transform(p.getArch()));
		kvTable.add("Parents",HtmlUtil.transform(p.getParentNames()));
		hRow.add(kvTable);

		KVTable kvTable1 = new KVTable(out, parmsIn, parmsOut);
		kvTable1.addDivider("Attributes");
		boolean visible = data.isPackageVisible(p.getUkey());

		StringBuffer s = new StringBuffer();
		// Read-write users get a checkbox named "visibility" that calls setCheck on click, checked
		// when the package is visible. Other users see plain Y or N.
		if ( this.screenHasRWPermission() )
		{
			s.append("<input type=checkbox name=\""+ VISIBILITY
					+"\" onclick=\"setCheck(this);\"");
			s.append(visible?" checked>":">");
		}
		else
		{
			s = (visible?s.append("Y"):s.append("N")) ; 
		}
		kvTable1.add("Visible", s.toString());
		kvTable1.add("Patch", p.isPatch()?"yes":"no");
		kvTable1.add("Pending", p.isPending()?"yes":"no");
		kvTable1.add("Complete", p.isComplete()?"yes":"no");

		hRow.add(kvTable1);
		hRow.print();

		separator();

		DataTable dt = new DataTable(out, parmsIn, parmsOut, session, "ops.p");
		dt.addTitle("Parent packages");
		dt.addHeaderColumn("Package",
				"Package Name");
		dt.addHeaderColumn("Version",  
				"Version - Package version number");
		dt.addHeaderColumn("OS",       
				"Operating System - On which package is supported to run");
		dt.addHeaderColumn("OSver",    
				"Operating System Version - On which package is supported to run");
		dt.addHeaderColumn("Arch", 
				"Architecture - On which package is supported to run");
		dt.addHeaderColumn("Files",    
				"Files - Number associated with package");

		// Parent keys come from the package object itself, while child keys come from
		// data.getChildrenKeys.
		Ukey[] packages = p.getParentKeys();
		// The parent table is printed only when parent keys is non-null. The child and file tables
		// are always printed, even when empty.
		if (packages != null)
		{
			for(int i=0; i<packages.length; i++)
			{
				com.hp.amgr.core.Package pp = data.getPackage(packages[i]);
				DataTable.DataTableRow row = new DataTable.DataTableRow("");

				row.addLink(pp.getName(), new Href("ops", pp.getUkey(), tornoff));
				row.add(pp.getVersion());
				row.add(pp.getOstype());
				row.add(pp.getOsversion());
				row.add(pp.getArch());

				int fileCount = data.getPackageTreeFileCount(packages[i]);
				// The negative check runs before the patch check. A count of -1 gives a blank cell
				// even for a patch, while a count of 12 gives "-" for a patch and 12 for anything
				// else.
				if ( fileCount < 0 )
				{
					row.add("");
				}
				else
				{
					if (pp.isPatch()) row.add("-");
					else row.add(fileCount);
				}
				dt.addRow(row);
			}
			dt.print();
		}

		separator();
		DataTable dt1 = new DataTable(out, parmsIn, parmsOut, session, "ops.c");
		dt1.addTitle("Child packages");
		dt1.addHeaderColumn("Package", 
				"Package Name");
		dt1.addHeaderColumn("Version", 
				"Version - Package version number");
		dt1.addHeaderColumn("OS",      
				"Operating System - On which package is supported to run");
		dt1.addHeaderColumn("OSver",   
				"Operating System Version - On which package is supported to run");
		dt1.addHeaderColumn("Arch",    
				"Architecture - On which package is supported to run");
		dt1.addHeaderColumn("Files",   
				"Files - Number associated with package");

		Ukey[] packages1  = data.getChildrenKeys(myUkey);
		if (packages1 != null)
		{
			for(int i=0; i<packages1.length; i++)
			{
				DataTable.DataTableRow row = new DataTable.DataTableRow("");

				com.hp.amgr.core.Package cp = data.getPackage(packages1[i]);
				row.addLink(cp.getName(), new Href("ops", cp.getUkey(), tornoff));
				row.add(cp.getVersion());
				row.add(cp.getOstype());
				row.add(cp.getOsversion());
				row.add(cp.getArch());
				// Child rows use the per-package file count rather than the tree count and apply
				// no negative check, so a patch shows "-" and any other child shows the count as
				// returned.
				if (cp.isPatch()) row.add("-");
				else row.add(data.getPackageFileCount(packages1[i]));

				dt1.addRow(row);
			}
		}
		dt1.print();

		separator();
		DataTable dt2 = new DataTable(out, parmsIn, parmsOut, session, "ops.f");
		dt2.addTitle("Files");
		dt2.addHeaderColumn("File", 
				"File Name");

		// Each file name becomes a one-cell row. Unlike the summary values, these names are passed
		// as they are, without HtmlUtil.transform.
		String[] files = data.getPackageFiles(myUkey);
		if (files != null)
		{
			for (int i=0; i<files.length; i++) 
			{
				DataTable.DataTableRow row = new DataTable.DataTableRow("");
				row.add(files[i]);
				dt2.addRow(row);
			}
		}
		dt2.print();
	}

	public void print()
	{
		super.printTop();
		try {
			content();
		} catch (Exception e) {
			printException(e);
			// Unlike the other screens, this print also writes the stack trace to standard error
			// before logging the warning.
			e.printStackTrace(System.err);
			logger.warning("caught " + e);
		}
		super.printBottom();
	}

}
