/*
 * Lists the top-level packages in a non-collapsable table sorted on Name, and lets read-write
 * users toggle each package's visibility. The constructor handles the toggle: it takes the first
 * request parameter whose name starts with "visibility", reads the package key from the rest of
 * that name, and flips the stored visibility. content() then builds the table. Each row shows a
 * visibility button for read-write users or a Y/N cell for others, a link to the single-package
 * screen "ops", descriptive fields, a file count and a host count. print() wraps content() with
 * the shared page top and bottom and error reporting.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.ui.sim2.components.DataTable;
import com.hp.amgr.ui.sim2.util.Href;
import com.hp.amgr.ui.sim2.util.Parms;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

public class PackageConfigScreen extends ConfigScreen
{
	public static final String KEY         = "pcs";
	public static final String TABTITLE    = "Packages";
	public static final String DESCRIPTION = "Top Level Packages";
	public static final String VISIBILITY  = "visibility";
	
   private static final String CONTEXTHELP_ID = "AdPackageView";
   
	public PackageConfigScreen(PrintWriter out, 
                              Parms parmsIn, 
                              Parms parmsOut, 
                              HttpSession session) throws IOException
	{
		super(out, parmsIn, parmsOut, session);
      
      //process visibility changes here
      String visupdatekey = parmsIn.getKeyStartingWith(VISIBILITY);
      // Only a single parameter is acted on per request, and nothing changes without read-write
      // permission.
      if (visupdatekey != null && screenHasRWPermission())
      {
         // The key starts one character past the prefix, skipping a separator. For example,
         // "visibility:42" yields the key "42". addButton below receives the same key string and
         // the VISIBILITY prefix.
         Ukey pkey = new Ukey(visupdatekey.substring(VISIBILITY.length()+1));
         com.hp.amgr.core.Package p = data.getPackage(pkey);
         // A key that names no package is ignored.
         if (p != null)
         {
            // This is a toggle rather than a set, so submitting the same parameter twice returns
            // the package to its first state.
            boolean val = data.isPackageVisible(pkey);
            if (val)
            {
               val = false;
            }
            else
            {
               val = true;
            }
            data.setPackageVisibility(pkey, val);
         }
      }
	}
    
   protected String getContextHelpId()
   {
   	return CONTEXTHELP_ID;
   }

	private void content()
	{
		separator();
		
      DataTable dt = new DataTable(out, parmsIn, parmsOut, session, "pcs.t");
		dt.setCollapsable(false);
		dt.addHeadLeft(DESCRIPTION);
		dt.addHeaderColumn("Visible",
         "Visible - Are applications defined by this package visible? (Yes/No)");
		dt.addHeaderColumn("Name",
         "Package Name");
		dt.addHeaderColumn("Title",    
         "Package Title");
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
		dt.addHeaderColumn("Hosts",    
         "Hosts - Number where package is installed");
         
      dt.setSortColumn("Name");      
         
		Ukey[] packages = data.getTopPackageKeys();
		if (packages != null)
		{
			for(int i=0; i<packages.length; i++)
			{
				com.hp.amgr.core.Package p = data.getPackage(packages[i]);
				if (p != null)
				{
					DataTable.DataTableRow row = new DataTable.DataTableRow("");
					   // Read-write users get a button that carries this package's key. Everyone
					   // else gets a plain Y/N cell.
					   if (this.screenHasRWPermission())
					   {
						row.addButton(data.isPackageVisible(p.getUkey()), 
							packages[i].toString(), VISIBILITY);             
					   }
      				else
      				{
      				   row.addYN(data.isPackageVisible(p.getUkey()));
      				}
      				row.addLink(p.getName(), new Href("ops", p.getUkey(), tornoff));
      				row.add(p.getTitle());
      				row.add(p.getVersion());
      				row.add(p.getOstype());
      				row.add(p.getOsversion());
      				// The architecture is shown in the form returned by shortArch, not the raw
      				// value.
      				row.add(shortArch(p.getArch()));

      				//	patches show "-" instead of a file count
      				int fileCount = data.getPackageTreeFileCount(packages[i]);
      				// A negative count leaves the cell blank before the patch check is reached.
      				if ( fileCount < 0 )
      				{
      					row.add("");
      				}
      				else
      				{
      					if (p.isPatch()) row.add("-");
      					else row.add(fileCount);
      				}

      				// The last column shows how many hosts the package is installed on.
      				row.add(p.getHostCount());     
					dt.addRow(row);
				}
			}
		}
		dt.print();		
	}

	/**
	 * Visibility changes are already handled in the constructor, so this only delegates.
	 */
	public void preprint()
	{
		super.preprint();
	}

	public void print()
	{
		super.printTop();
		try {
   		content();
		} catch (Exception e) {
			printException(e);
			logger.warning("caught " + e);
		}
		super.printBottom();
	}
}
