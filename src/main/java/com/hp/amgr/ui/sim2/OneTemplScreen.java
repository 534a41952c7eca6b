package com.hp.amgr.ui.sim2;

import com.hp.amgr.core.Host;
import com.hp.amgr.core.RunningApplication;
import com.hp.amgr.core.Template;
import com.hp.amgr.core.VseWorkload;
import com.hp.amgr.core.template.And;
import com.hp.amgr.core.template.Cmdline;
import com.hp.amgr.core.template.Empty;
import com.hp.amgr.core.template.Expr;
import com.hp.amgr.core.template.Group;
import com.hp.amgr.core.template.Or;
import com.hp.amgr.core.template.Path;
import com.hp.amgr.core.template.Pattern;
import com.hp.amgr.core.template.Term;
import com.hp.amgr.core.template.User;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class OneTemplScreen extends ConfigScreen {

	/**
	 * Prefix for the session attribute (KEY + ".t"), for every request parameter this screen owns
	 * ("ots.r...."), and for the data table ids.
	 */
	public static final String KEY     = "ots";
	public static final String TABTITLE =  "AD Templates";

    /**
     * Upper bound on the length of Name, Version and Title, checked in updateTemplate.
     */
    private static final int MAX_LENGTH = 256;
    /**
     * The four help ids are chosen by getContextHelpId from editState: display uses 1, edit uses
     * 2, copy uses 3 and new uses 4.
     */
    private static final String CONTEXTHELP_ID_1 = "AdIndivTemplateView";
    private static final String CONTEXTHELP_ID_2 = "AdEditTemplate";
    private static final String CONTEXTHELP_ID_3 = "AdCopyTemplate";
    private static final String CONTEXTHELP_ID_4 = "AdCreateNewTempl";

    /**
     * Set by the constructor when the template cannot be loaded; updateTemplate then refuses to
     * run and content() prints only this message.
     */
    private String errorMsg;
    /**
     * The template being shown or edited; while editable it is the same instance stored in the
     * session, so changes made to it persist across requests without being saved.
     */
    private Template t;
    /**
     * One of "new", "copy", "edit", or null for plain display; content() carries it to the next
     * request through the hidden parameter ots.r.edit.state.
     */
    private String editState ;

    /**
     * Maps a field label to its error message. Insertion order is kept so warnings print in the
     * order found, and the keys flag which KVTable fields are shown as invalid.
     */
    private Map invalidFields = new LinkedHashMap();

 	/**
 	 * These are fields rather than constructor locals because getOriginalId reads them later,
 	 * while the page renders.
 	 */
 	private boolean isAdd    = false;
 	private boolean isDel = false;
    /**
     * Path of the rule targeted by the last add, delete or convert action; getOriginalId compares
     * rendered paths against it.
     */
    private String editId;

    /**
     * Non-null only after a successful delete; returned by getForward so the caller can show the
     * template list screen instead.
     */
    private AmScreen forwardScreen = null;

	public OneTemplScreen (PrintWriter out, Parms parmsIn, Parms parmsOut, HttpSession session) throws IOException {
		super(out, parmsIn, parmsOut, session);
		boolean isNew    = false;
		boolean isEdit   = false;
	    boolean isDelete = false;
	    boolean isLogicConv   = false;
	    boolean isSubmit     = false;

		//Check the state variable - edit, new , copy or display
        editState = parmsIn.get1("ots.r.edit.state");

        // Only the first button parameter found in this order is honoured per request.
        // new/copy/edit/cancel set the mode; the other actions keep the mode posted back in
        // ots.r.edit.state.
        if (parmsIn.get1("new") != null) {
            editState = "new";
            isNew     = true;
        }else if (parmsIn.get1("copy") != null) {
            editState = "copy";
        }else if (parmsIn.get1("edit") != null) {
            editState = "edit";
        }else if (parmsIn.get1("cancel") != null) {
            // Cancel clears the mode, so isEdit is false and the session copy with its unsaved
            // changes is dropped at the end of the constructor.
            editState = null;
        }else if (parmsIn.get1("dosubmit") != null) {
            isSubmit      = true;
        }else if( parmsIn.get1("delete") != null) {
            isDelete     = true;
            }
        else if( parmsIn.get1("add") != null) {
             isAdd     = true;
        }else if (parmsIn.get1("del")!= null){
            isDel  = true;
        }else if(parmsIn.get1("logicconv")!=null) {
            isLogicConv = true;
        }
        // Add, delete-rule, convert and submit requests also count as editing, because their forms
        // post the current edit state.
        isEdit = (editState != null); //editing whenever an edit state is set


        //Figure out wether is new (we are creating a new template),
        //          is edit (we are editing existing template)
        if (isNew) {
            // A new template starts from defaults and ignores any session copy, so clicking New
            // discards earlier unsaved edits.
            t = new Template(); //keep on creating the new Template with default value

        }else {
            //when editing, submitting or deleting
            //we are first trying to get template from the session parm
          if (isEdit || isSubmit || isDelete) {
            // During an edit the session copy holds the accumulated rule changes, so it is
            // preferred over the stored version.
            t = (Template)session.getAttribute(KEY + ".t");

           }

            //if it still didn't get template from session parm (just opened ), we will get it from DB
            if (t == null) {
            // When the screen is first opened, the template is loaded from the data store by the
            // inherited key.
            t = this.data.getTemplate(Ukey.make(key));

            if (t == null) {
                errorMsg = "<p><font color=red>ERROR:</font> Object not found:"
                           +" key: \"" + HtmlUtil.transform(key) + "\"";
              }
            }
        }

        // A missing rule tree is replaced by the Empty singleton, so rendering and editing always
        // have a root node. addDelPattern relies on this by comparing the root to Empty.INSTANCE
        // by identity.
        if (t != null && t.getPatterns() == null) {
        	 t.setPatterns(Empty.INSTANCE);
        }
        //Now everything set, save to session parm
        session.setAttribute(KEY + ".t", t);
        //MUST have this to set current page editable
        setEditable(isEdit);

        // The template is saved only with write permission. On success the screen reloads the
        // stored template by its possibly new Ukey and updates key. On failure it stays editable
        // so the warnings and posted values are shown again.
        if (isSubmit && screenHasRWPermission()) {
            if (this.updateTemplate()) {
            //go back to the display mode after finish editing
            setEditable(false);
            t = this.data.getTemplate(t.getUkey());
            key = t.getUkey().toString();
          }else {
           setEditable(true);
          }

         }

    	// Delete also needs write permission; on success deleteTemplate sets forwardScreen.
    	if(isDelete && screenHasRWPermission()) {
    		this.deleteTemplate();
    	}

        // Adding or deleting a rule edits the session template in place; nothing is saved until
        // Apply.
        if (isAdd || isDel) {
			this.editId = parmsIn.get1("ots.r.add_del.id");
			this.addDelPattern(editId);
		}

        if (isLogicConv) {
            this.editId = parmsIn.get1("ots.r.and_or.id");
            this.convertPattern(this.editId);
        }

        // Leaving edit mode clears the state and removes the session copy, so the next request
        // reloads from the data store.
        if (!isEditable()){
            editState = null;
            session.removeAttribute(KEY + ".t");
        }
        else{
            currentInterval = 0;
        }
	}

	//@param
	//  id - designate which pattern should be converted (id must reference Expr object)
	private void convertPattern(String id) {

		//find the parent of the pattern (by id string)
		String[] levels = id.split(":");
        // The first path segment is always the root index "0", because printPattern starts the
        // root at index 0. The walk therefore starts at segment 1 and stops before the last one.
        // Example: "0:1:2" descends to child 1 of the root, which becomes the parent, and the
        // child at index 2 is then converted. The asserts are checked only when assertions are
        // enabled.
        assert (levels.length > 0) : "There should be at least one level of rules hierarchy.";

        Pattern parent = this.t.getPatterns();
		for (int i = 1; i < levels.length - 1; i++) { //only go to the level of next to last
			int index = Integer.parseInt(levels[i]);
			assert (parent instanceof Expr) : "Only Expr type can contain sub rules.";
			parent = ((Expr)parent).getPattern(index);
		}

        //if levels.lenth == 1, that means convert on top level of hierarchy
        if (levels.length == 1) {

        	// A path with one segment names the root itself. The root must be an Expr, which holds
        	// because printPattern offers the And/Or selector only on And and Or nodes. The root
        	// is then replaced by its converted form.
        	Pattern newroot = ((Expr) parent).convert();
        	this.t.setPatterns(newroot);

        }else {

        	//we get to the parent from above. Use the last index value to find the child
                int index = Integer.parseInt(levels[levels.length - 1]);
                // The parent swaps its child for the converted form itself; the child must be an
                // Expr, for the same reason as the root.
                Pattern child = ((Expr)parent).getPattern(index);

                //the parent replaces the child with its converted form
                ((Expr) parent).convertChild((Expr)child);

        }

	}

	//===================
	//@parm id
	//		designate which pattern should be modified (id must reference Expr object)
	private void addDelPattern(String id) {

		//1/ reference the given pattern by id
		String[] levels = id.split(":");

		// Walks to the parent of the targeted rule exactly as convertPattern does, starting after
		// the root segment "0".
		assert (levels.length > 0) : "There should be at least one level of rules hierarchy.";

		Pattern parent = this.t.getPatterns();
		for (int i = 1; i < levels.length - 1; i++) { //only go to the level of next to last
			int index = Integer.parseInt(levels[i]);
			assert (parent instanceof Expr) : "Only Expr type can contain sub rules.";
			parent = ((Expr)parent).getPattern(index);
		}

		//if levels.lenth == 1, that means it is on top level of hierachy
		if (levels.length == 1)
		{
			// Adding at the top level: if the tree is empty, the new rule becomes the root.
			// Otherwise the old root and the new rule are wrapped in a new Or, which pushes every
			// existing path one level down, for example "0:2" becomes "0:0:2". isIndented tells
			// getOriginalId to undo that shift while rendering.
			if ( isAdd)
			{
				//look up what type pass from user
				Pattern p = this.createPattern();

				//Deal with hierarchy
			    Pattern newRoot = null;
                if (parent == Empty.INSTANCE)  newRoot =p;
                else {
                        newRoot = new Or ();
                        ((Expr)newRoot).addPattern(parent);
                        ((Expr) newRoot).addPattern(p);

                        //Turn on this flag
						isIndented = true;
                    }

				this.t.setPatterns(newRoot);

			} else {
				// Deleting at the top level removes the whole tree and leaves the Empty root.
				this.t.setPatterns(Empty.INSTANCE);
			}
		}
		else
		{


		    // A nested add inserts the new rule after the clicked one, at index + 1. A nested
		    // delete removes the clicked one. Example: "0:2" with Add inserts at position 3 of the
		    // root. The Empty placeholder row of an empty And/Or has index -1, so its Add inserts
		    // at position 0.
		    int index = Integer.parseInt(levels[levels.length - 1]);

			if (this.isAdd)
			{
				Pattern p = this.createPattern();
 				( (Expr) parent).addPattern(index+1, p);
			}
			else {
				//want to delete
				((Expr)parent).removePattern(index);
			}

    	}

	}
	//=====================

	private void updatePattern(Pattern r, int index, String id, String title) {

		// Builds the same path that printPattern gives this node, so "ots.r.edit.id_" + id matches
		// the name of the text field posted for it. The root call with id "" and index 0 yields
		// "0", and its children yield "0:0", "0:1" and so on. The title prefix joins each level's
		// type and index with "." and is used as the invalidFields key.
		if (!id.equals("")) id = id + ":";
		id = id + index;

		if (!title.equals("")) title = title + ".";
		title = title + r.getType() + "[" + index + "]";

		// Child indexes restart at 0 under each And/Or, as they do in printPattern.
		if (r instanceof Expr) {
			index = 0;
			Expr expr = (Expr) r;
			Vector subr = expr.getSubpatterns();
			for (int i=0; i<subr.size(); ++i) {
				updatePattern((Pattern)subr.get(i), index++, id, title);
			}
		} else if (r instanceof Empty) {
		    //an empty pattern has no regex to update
		}else{
			//Get what user type in (send from UI) and set it to pattern's regex
			String value = getParm("ots.r.edit.id_" + id, "", true);
			((Term) r).setRegex(value);
			// The posted, trimmed text replaces the rule's regex even if it is invalid, so the
			// error is shown next to what the user typed. A field that was not posted sets the
			// regex to "". validate() returns null when the regex is acceptable.
			String msg = ((Term) r).validate();

			//HERE, the GUI report the invalid fields
			if (msg != null) {
				invalidFields.put(title, title + ": " + msg);
			}
		}
	}

	/**
	 * Builds an empty rule of the type chosen in the ots.r.addtype radio group. When no radio is
	 * checked, the default is "Or". Term types start with an empty regex, and And/Or start with no
	 * children.
	 */
	private Pattern createPattern() {

		Pattern p = null;
		String type = getParm("ots.r.addtype", "Or" );


		if (type.equals("User")) {
			p = new User("");
		}else if (type.equals("Group")) {
			p = new Group("");
		}else if (type.equals("Path")) {
			p = new Path("");
		}else if (type.equals("Cmdline")) {
			p = new Cmdline("");
		}else if (type.equals("Or")) {
			p = new Or();
		}else if (type.equals("And")) {
			p = new And();
		}

		return p;

	}

	 /**
	  * With a null editState, plain display, none of the string checks match and the view help id
	  * is returned.
	  */
	 @Override
	 protected String getContextHelpId() {
	        if("edit".equals(editState)) return CONTEXTHELP_ID_2;
	        if("copy".equals(editState)) return CONTEXTHELP_ID_3;
	        if("new".equals(editState)) return CONTEXTHELP_ID_4;
	        return CONTEXTHELP_ID_1;
	  }

	/**
	 * With no loaded template there is nothing to delete.
	 */
	private void deleteTemplate() {
   		 if (this.t == null) return;

         try {
            this.data.deleteUserTemplate(this.t);

            String message = "Deleted template["+ this.t.getName()
                            +this.t.getNameUnique()+"].";
            // Rewrites the incoming parameters so that the TemplateScreen built next receives the
            // deletion message and no template key. That screen is then returned through
            // getForward.
            parmsIn.set("t.del.msg",message);
            parmsIn.set("v","tes");
            parmsIn.remove("key");

            forwardScreen = new TemplateScreen(out, parmsIn, parmsOut,session);
         } catch(Exception e) {
              // On failure the error goes into the page and forwardScreen stays null, so this
              // screen renders normally.
              out.println("<p><font color=red>ERROR:</font> "+HtmlUtil.transform(e.getMessage()));
         }
   	}

   	/**
   	 * Validates every field and copies the valid ones onto the session template, collecting all
   	 * problems in invalidFields before deciding. Nothing is written to the data store unless the
   	 * whole form is valid. Invalid input leaves the partly updated session copy and returns false,
   	 * so the constructor keeps the page editable.
   	 */
   	public boolean updateTemplate() {

		if (errorMsg != null) return false;

		String name        = parmsIn.getTrimmedValue("Name");
		String version     = parmsIn.getTrimmedValue("Version");

		String title       = parmsIn.get1("Title");
		String description = parmsIn.get1("Description");
		String ostype      = parmsIn.get1("OS");
		String osver	  = parmsIn.get1("OSver");
		String architecture = parmsIn.get1("Architecture");
		String isvisible  = parmsIn.get1("Is visible?");

		String pidscope = parmsIn.get1("Pid scope");
		String userscope = parmsIn.get1("User scope");
		String isPidTree = parmsIn.get1("Is pidtree?");

		// Name can be set only for copy or new, because in edit mode it is shown read-only and is
		// part of the template key.
		if ("copy".equals(this.editState) || "new".equals(this.editState)) {
			if (name == null || name.equals("(none)") || name.equals("")) {
				invalidFields.put("Name",
				"Name: Must specify name for new template.");
			} else if (name.length() > MAX_LENGTH) {
				invalidFields.put("Name",
				"Name: Maximum length (" + MAX_LENGTH + ") exceeded.");
			} else {
				t.setName(name);
			}
		}

		// Version is required in every mode except edit. "(none)" is the placeholder shown for an
		// empty value, so it is treated as blank here, as for Name and Title.
		if (!"edit".equals(this.editState)) {
			if (version == null || version.equals("(none)") || version.equals("")) {
				invalidFields.put("Version",
				"Version: Must specify version for new template.");
			} else if (version.length() > MAX_LENGTH) {
				invalidFields.put("Version",
				"Version: Maximum length (" + MAX_LENGTH + ") exceeded.");
			} else {
				t.editVersion(version);
			}
		}

		if (title != null && !title.equals("(none)")) {
			if (title.length() > MAX_LENGTH) {
				invalidFields.put("Title",
				"Title: Maximum length (" + MAX_LENGTH + ") exceeded.");
			} else {
				t.setTitle(title);
			}
		}

		if (description != null && !description.equals("(none)")) {
			t.addDescription(description);
		}

		// Missing platform parameters keep the template's current values, because setPlatform
		// always sets all three together.
		if (ostype == null) {
			ostype = t.getOstype();
		}

		if (osver == null) {
			osver = t.getOsversion();
		}

		if (architecture == null) {
			architecture = t.getArch();
		}

		t.setPlatform(ostype, osver, architecture);

		if (pidscope != null) {
			t.setPidScope(pidscope);
		}

		if (userscope != null) {
			t.setUserScope(userscope);
		}

		if (isPidTree != null) {
			// Any value other than "yes" turns the pid tree off.
			t.setPidTree("yes".equals(isPidTree));
		}

		Pattern r = t.getPatterns();

		// Walks the whole rule tree and takes each rule's regex from its posted field, adding any
		// validation errors to invalidFields.
		updatePattern(r, 0, "", "");


		if ( "new".equals(this.editState) || "copy".equals(this.editState) ) {
			// Namely copy/new template, check if template with same name/version already exists.
			t.updateUkey();
			if (data.isTemplateExist(t.getUkey())) {				
				invalidFields.put("Name",
						"Name: Duplicated template (template with same Name & Version already exists).");
				invalidFields.put("Version",
						"Version: Duplicated template (template with same Name & Version already exists).");
			}
		}
		if (!invalidFields.isEmpty()) {
			return false;
		}

		//________________________
		//** Save template
		//________________________
		if ("new".equals(this.editState) || "copy".equals(this.editState)) {
				// save it
				try {
					this.data.addUserTemplate(t);
				} catch(Exception e) {
					out.println("<p>error: unable to add template: "+e);
					return false;
				}
		} else if("edit".equals(this.editState)) {
			try {
				this.data.updateUserTemplate(t);
			} catch(Exception e) {
				out.println("<p>error: unable to update template: "+e);
				return false;
			}
		}

		// Visibility is set only after a successful save, because it is stored against the
		// template's Ukey.
		if (isvisible != null) {
			if (isvisible.equals("yes")){
				this.data.setTemplateVisible(t.getUkey(), true);
			}else {
				this.data.setTemplateVisible(t.getUkey(), false);
			}
		}

		return true;
	}

	@Override
	public void print() {

	    // printTop and printBottom wrap the content. Exceptions from content() are printed and
	    // logged rather than thrown, so the page bottom is still written.
	    super.printTop(); //needed

	    try {
	        this.content(); //needed
		    } catch(Exception e) {
		    	printException(e);
		    	logger.warning("caught "+e);
	        }

	super.printBottom(); //needed
	}

	/**
	 * Set by addDelPattern in the same request when the root was wrapped in a new Or; read by
	 * getOriginalId while the tree renders.
	 */
	private boolean isIndented = false;
	/**
	 * Recursively renders one rule and its children as table rows and returns the HTML. The path
	 * id is built the same way as in updatePattern. In edit mode the label cell spans one column,
	 * leaving a column for the buttons; in view mode it spans two. Indentation repeats one marker
	 * per depth level.
	 */
	private String printPattern(Pattern r, int index, String id, int depth) {

		String colspan = " colspan=";
		if (isEditable()) colspan += "1";
		else colspan = colspan + "2";
		colspan = colspan + " ";

		String s = "";
	    String indent = "";
	    for (int i = 0; i < depth; ++i) indent += ".&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
	    ++depth;

	    if (!id.equals("")) id = id + ":";
		id = id + index;

		//Build initial part of button html
		StringBuffer sb = new StringBuffer();
		sb.append("<td><div class=bWrapperUp><div><div>");

		//Adds Add Rule button for single selected rule
		sb.append("<input type=button class=hpButtonVerySmall name=add value=\"Add Rule\"");
		sb.append(" title=\"Add new rule below this line\"");
		// Each button stores this node's path in ots.r.add_del.id, sets the add or del parameter
		// and submits the form. The constructor reads both on the next request.
		sb.append("onclick=\"setParm(document.cform, 'ots.r.add_del.id', '" + id + "'); ");
		sb.append("setParm(document.cform, 'add', 'Add'); document.cform.submit(); return false;\">");
		sb.append("</div></div></div></td>");

		sb.append("<td><div class=bWrapperUp><div><div>");
		sb.append("<input type=button class=hpButtonVerySmall name=del value=\"");
		// The delete button markup is split into three parts so that And/Or nodes can reuse it
		// with the "Del AND"/"Del OR" labels and another tooltip.
		String strPart1 = sb.toString();
		String strPart2 = "\" title=\"";

		//Adds Delete Rule button for single selected rule
		sb = new StringBuffer();
		sb.append("\" onclick=\"setParm(document.cform, 'ots.r.add_del.id', '" + id + "'); ");
		sb.append("setParm(document.cform, 'del', 'Del'); document.cform.submit(); return false;\">");
		sb.append("</div></div></div><div class=clearFloats></div></td>");

		String strPart3 = sb.toString();
		String buttons  = strPart1 + "Del Rule" + strPart2 + "Delete this line" + strPart3;

		if (r instanceof And) {
			index = 0;
			And and = (And) r;
			s = s + "<tr><td nowrap width=100%" + colspan + ">"+indent;
			if (isEditable()) {
				// Changing the selector posts this node's path with logicconv, which makes the
				// constructor call convertPattern on it.
				s = s + "<select onchange=\"setParm(document.cform, 'ots.r.and_or.id', '" + id + "'); setParm(document.cform, 'logicconv', 'y'); document.cform.submit(); return false;\"><option selected>And</option><option>Or</option></select>";
			}else {
				s = s + "And";
			}
			s=s+" {</td></tr>";
			Vector subr = and.getSubpatterns();

			for (int i=0; i<subr.size(); ++i) {
				s = s + printPattern((Pattern)subr.get(i), index++, id, depth);
			}

			if (subr.size() == 0) {
				// An empty And/Or still shows one placeholder row so that a rule can be added
				// under it. The index has stayed 0, so --index gives -1 and a child path like
				// "0:-1". addDelPattern then inserts at -1 + 1 = 0.
				s = s + printPattern(Empty.INSTANCE, --index, id, depth);
			}

			s = s + "<tr><td nowrap width=100%" + colspan + ">" + indent + "}</td>";
			if (isEditable()) {
				// Deleting the whole And goes through the same del parameter with this node's
				// path, so removePattern drops the node and all of its children.
				s = s + "<td nowrap width=76>" + strPart1 + "Del AND" + strPart2 + "Delete entire construction" + strPart3 + "</td>";
			}

			s = s + "</tr>";

		}else if(r instanceof Or) {
			index = 0;
			Or or = (Or) r;
			s = s + "<tr><td nowrap width=100%" + colspan + ">"+indent;
			if (isEditable()) {
				s = s + "<select onchange=\"setParm(document.cform, 'ots.r.and_or.id', '" + id + "'); setParm(document.cform, 'logicconv', 'y'); document.cform.submit(); return false;\"><option>And</option><option selected>Or</option></select>";
			}else {
				s = s + "Or";
			}
			s=s+" {</td></tr>";
			Vector subr = or.getSubpatterns();

			for (int i=0; i<subr.size(); ++i) {
				s = s + printPattern((Pattern)subr.get(i), index++, id, depth);
			}

			if (subr.size() == 0) {
				s = s + printPattern(Empty.INSTANCE, --index, id, depth);
			}

			s = s + "<tr><td nowrap width=100%" + colspan + ">" + indent + "}</td>";
			if (isEditable()) {
				s = s + "<td nowrap width=76>" + strPart1 + "Del OR" + strPart2 + "Delete entire construction" + strPart3 + "</td>";
			}

			s = s + "</tr>";

		}else if(r instanceof User) {

			Term term = (Term) r;
			s = s + "<tr><td nowrap width=100%" + colspan + ">"+indent;

			// Terms whose regex failed validation get a red label.
			if (!term.isValid()) s = s + "<font color=red>";
			s = s + "User == ";
			if (!term.isValid()) s = s + "</font>";
			s = s + this.editPattern(id,term);
			s = s + "</td>";
			if (isEditable()) {
				s = s + "<td nowrap width=76>" + buttons + "</td>";
			}
			s = s + "</tr>";

		}else if(r instanceof Group) {

			s = s + "<tr><td nowrap width=100%" + colspan + ">"+indent;
			Term term = (Term) r;
			if (!term.isValid()) s = s + "<font color=red>";
			s = s + "Group == ";
			if (!term.isValid()) s = s + "</font>";
			s = s + this.editPattern(id,term);
			s = s + "</td>";
			if (isEditable()) {
				s = s + "<td nowrap width=76>" + buttons + "</td>";
			}
			s = s + "</tr>";
		}else if(r instanceof Path) {
			s = s + "<tr><td nowrap width=100%" + colspan + ">"+indent;
			Term term = (Term) r;
			if (!term.isValid()) s = s + "<font color=red>";
			s = s + "Path =~ ";
			if (!term.isValid()) s = s + "</font>";
			s = s + this.editPattern(id,term);
			s = s + "</td>";
			if (isEditable()) {
				s = s + "<td nowrap width=76>" + buttons + "</td>";
			}

			s = s + "</tr>";
		}else if(r instanceof Cmdline) {
			s = s + "<tr><td nowrap width=100%" + colspan + ">"+indent;
			Term term = (Term) r;
			if (!term.isValid()) s = s + "<font color=red>";
			s = s + "Cmdline =~ ";
			if (!term.isValid()) s = s + "</font>";
			s = s + this.editPattern(id,term);
			s = s + "</td>";
			if (isEditable()) {
				s = s + "<td nowrap width=76>" + buttons + "</td>";
			}
			s = s + "</tr>";
		}else if(r instanceof Empty) {
			s = s + "<tr><td nowrap width=100%" + colspan + ">"+indent;
			s = s + "</td>";
			if (isEditable()) {
				// The placeholder row has only an Add button. When the whole tree is empty its
				// path is "0", which addDelPattern treats as a top-level add.
				s = s + "<td><div class=bWrapperUp><div><div><input type=button class=hpButtonVerySmall name=add value=\"Add Rule\" title=\"Add new rule below this line\" onclick=\"setParm(document.cform, 'ots.r.add_del.id', '" + id + "'); setParm(document.cform, 'add', 'Add'); document.cform.submit(); return false;\"></div></div></div><div class=clearFloats></div></td>";
			}
			s = s + "</tr>";
		}

		return s;
	}

	/**
	 * The field is named with the node's current path, but its value is looked up under the path
	 * it had before this request's add, delete or wrap. Text typed into the old form therefore
	 * reappears on the right row, and the stored regex is the fallback. Outside edit mode the
	 * getParm override drops the posted value, so the stored regex is always shown.
	 */
	private String editPattern(String id, Term term) {

		String originalId = getOriginalId(id);

		String s = "";

		String regex = getParm("ots.r.edit.id_" + originalId, term.getRegex(), true);

		if(isEditable()) {
			s = s + "<input type=text size=45 name=ots.r.edit.id_" + id + " value=\""+HtmlUtil.transform(regex)+"\">";


		}else{
			s = s + HtmlUtil.transform(regex);
		}

		return s;
	}

	/*
	 The following methods are for the proper re-mapping of the pattern id
	 in the editPattern() method. Note that several actions should cause
	 the re_mapping to happen:
	      (1) "add" on the top level wraps the root into an Or, which
	          pushes every id one level down.
	          		-- use isIndented flag

	      (2) "delete" removes a pattern which means to decrement the id
	          of the next pattern.
	          		--use isDel flag

	      (3) "add"    inserts a pattern which means to increments the id
	          of the next pattern and all of its terms.
	          		--use isAdd flag
	 */

	private String getOriginalId(String id) {
		// After the root was wrapped, every current path has one extra leading level, so removing
		// the first segment gives the old path. Example: "0:0:2" becomes "0:2". The new rule at
		// "0:1" maps to "1", which never existed because every old path began with "0", so its
		// field starts from its own empty regex.
		if (isIndented) {
			int start = id.indexOf(':');
			assert (start != -1) : "At least one indent expected.";

			return id.substring(start+1);
		}
		else if (isAdd || isDel) {
			// Only paths at least as deep as editId are adjusted. where is the depth of the edited
			// sibling list, and the loop checks that the path shares editId's parent. Paths in
			// another branch, and shallower paths, keep their id.
			assert (editId != null) : "An edit ID expected when add or del.";

			String[] eIds = editId.split(":");
			String[] ids = id.split(":");
			if (ids.length >= eIds.length) {
				int where = eIds.length-1;
				int i=0;
				for (; i < where; i++) {
					if (eIds[i].equals(ids[i])) continue;
					else break;
				}
				// a rule in another branch keeps its id
				if (i < where) return id;

				int eIdWhere = Integer.parseInt(eIds[where]);
				int  idWhere = Integer.parseInt(ids[where]);

				//Adjust ID where specified
				if (isAdd) {
					// Example with Add at "0:2": the new rule "0:3" maps to "0:-1", which matches
					// no posted field, so it shows its empty regex. "0:4" maps to "0:3" and
					// "0:4:1" maps to "0:3:1". Paths at or before "0:2" are unchanged.
					if (idWhere == eIdWhere+1) {
						// Originally it is here. But, be put a dummy value here to avoid TextBox reload.
						ids[where] = "-1";
					} else if (idWhere > eIdWhere+1) {
						// Originally it is here-1. Recover it.
						ids[where] = ""+(idWhere-1);
					}
				} else if (isDel) {
					// Example with Del at "0:2": the current "0:2" was "0:3" before the removal,
					// so every sibling at or after the deleted index, and its descendants, are
					// shifted up by one.
					if (idWhere >= eIdWhere) {
						// Originally it is here+1. Recover it.
						ids[where] = ""+(idWhere+1);
					}
				}

				// Rejoins the segments with ":" to form the old path string.
				StringBuffer s = new StringBuffer();
				for (i=0; i<ids.length-1; i++) {
					s.append(ids[i]);
					s.append(":");
				}
				s.append(ids[ids.length-1]);
				return s.toString();
			}
		}

		return id;
	}

	/**
	 * Marker in ruleTypes that emits a line break instead of a radio button.
	 */
	private static final String BREAK = "BREAK";

	/**
	 * Order of the "Type to add" radio buttons, with breaks grouping Or/And apart from the Term
	 * types. The leading break starts the choices on a new line.
	 */
	private static String[] ruleTypes = {
		"BREAK",
		"Or",
		"And",
		"BREAK",
		"User",
		"Group",
		"Path",
		"Cmdline"
	};

	/**
	 * Builds the radio group read by createPattern, and re-checks the type posted in the previous
	 * request so the choice persists between adds.
	 */
	private String buildRuleChoices() {

		String ruleChoices = "";
		String lastSelection = getParm("ots.r.addtype", "");

		for (int i = 0; i < ruleTypes.length; ++i) {
			if (ruleTypes[i].equals(BREAK)) {
				ruleChoices += "<br>";
			} else {
				ruleChoices += "<input type=radio name=ots.r.addtype value=" + ruleTypes[i] ;
				if (lastSelection.equals(ruleTypes[i])) ruleChoices += " checked";
				ruleChoices += ">" + ruleTypes[i] + "</input>";
			}
		}
		return ruleChoices;
	}

	private void content() {

	             // When the template could not be loaded, only the error is printed, since every
	             // later step needs t.
	             if (errorMsg != null) {
                          out.println(errorMsg);
                          return;
                    }

             // Lists all collected validation messages, with singular or plural wording by count.
             if (!invalidFields.isEmpty()) {
                          StringBuffer warnMsg = new StringBuffer();
                          if (invalidFields.size() == 1) {
                              warnMsg.append("<p><font color=red>WARNING:</font> Invalid field detected."
                                                  + " Please correct it to proceed.");
                          } else {
                              warnMsg.append("<p><font color=red>WARNING:</font> Invalid fields detected."
                                                  + " Please correct them to proceed.");
                          }

                          for (Iterator i = invalidFields.values().iterator(); i.hasNext(); ) {
                              warnMsg.append("<div class=eBlock>");
                              warnMsg.append(i.next());
                              warnMsg.append("</div>");
                          }
                          warnMsg.append("</p><p></p>");

                          out.println(warnMsg);
                    }

		// Posting the mode back is what keeps the screen in the same edit state on the next
		// request.
		if (this.editState != null)
			printParm("ots.r.edit.state", this.editState);




		String tt = "AD application template: " + HtmlUtil.transform(t.getName());

		if      ("copy".equals(this.editState)) tt = "Copy new AD application template using " + HtmlUtil.transform(t.getName()) + " template";
		else if ("new".equals(this.editState))  tt = "Create new AD application template";
		else if ("edit".equals(this.editState)) tt = "Edit AD application template: "   + HtmlUtil.transform(t.getName());

		Title ttle = new Title(out, parmsIn, parmsOut, tt); //needed

        ttle.print();

        if ("copy".equals(this.editState) || "new".equals(this.editState) || "edit".equals(this.editState))
			out.println("Define the attributes of the processes that constitute your application.");
		else
			out.println("Attributes of the processes that constitute this application are summarized here.");

        HRow hRow = new HRow(out, parmsIn, parmsOut);
        hRow.setForm("/amgr/main", KEY, t.getMtime()); //To make the button work

        hRow.setEditable(isEditable());
        hRow.setClonable(true);
        hRow.setCreatable(true);
    	hRow.setDeletable(t.isDeletable());
    	hRow.setDeleteWarningMsg("Deleting this template will remove all running applications generated by this template, and disconnect those running applications from all workloads.\nAre you sure you want to delete?");

        hRow.setSubmit("Apply");

        hRow.add("<table class=kvBorderTable><tr><td>"); //START TABLE

		 //HEADER FOR 'SUMMARY'-
         KVTable kvTable = new KVTable(out, parmsIn, parmsOut);
         kvTable.addDivider("Summary");

         kvTable.setEditable(isEditable());

         // Copy suggests the source name plus " (copy)" and New suggests "new template". Edit and
         // view show the name read-only, because it cannot be changed there.
         if ("copy".equals(this.editState))
             kvTable.addText("Name", getParm("Name", (HtmlUtil.transform(t.getName())
            		                                 +" (copy)"), true),invalidFields.containsKey("Name"), true);
         else if ("new".equals(this.editState)) {

             kvTable.addText("Name", getParm("Name", "new template", true),
            		             invalidFields.containsKey("Name"), true);
         } else if ("edit".equals(this.editState)) {
             kvTable.add("Name", HtmlUtil.transform(t.getName()));
         } else {
        	 kvTable.add("Name", HtmlUtil.transform(t.getName()));
         }

         // Version is read-only only in edit mode, because a version change there would alter the
         // key that updateTemplate does not re-check.
         if ("edit".equals(this.editState)) {

              kvTable.add("Version", noneString(HtmlUtil.transform(t.getVersion())));

         } else if ("copy".equals(this.editState) || "new".equals(this.editState)) {
              kvTable.addText("Version", getParm("Version", noneString(HtmlUtil.transform(t.getVersion())), true),
                      invalidFields.containsKey("Version"), true);
         } else {
              kvTable.addText("Version", getParm("Version", noneString(HtmlUtil.transform(t.getVersion())), true),
                      invalidFields.containsKey("Version"));
         }

         kvTable.addText("Title", getParm("Title",noneString(HtmlUtil.transform(t.getTitle()))),
        		                  invalidFields.containsKey("Title"));

         kvTable.addText("Description",getParm("Description",
        		              noneString(HtmlUtil.transform(t.getDescription()))));

         kvTable.addSelect("OS", null, getParm("OS", anyString(HtmlUtil.transform(t.getOstype()))),
        		           data.getOstypes());
         kvTable.addSelect("OSver",null, getParm("OSver",anyString(HtmlUtil.transform(t.getOsversion()))),
    		               data.getOsversions());
         kvTable.addSelect("Architecture",null,getParm("Architecture",anyString(HtmlUtil.transform(t.getArch()))),
        		               data.getArchs());

//       ADD Kv Table on the right
         hRow.add(kvTable);
         KVTable kvTable1 = new KVTable(out, parmsIn, parmsOut);
         kvTable1.addDivider("Attributes");

         kvTable1.setEditable(isEditable());
         // New templates default to visible; otherwise the stored visibility for the template's
         // key is shown.
         if ("new".equals(this.editState))
        	 kvTable1.addYN("Is visible?", getParm("Is visible?", true));
         else
             kvTable1.addYN("Is visible?", getParm("Is visible?", data.isTemplateVisible(t.getUkey())));


         kvTable1.addSelect("Pid scope", null, getParm("Pid scope",
                 HtmlUtil.transform(t.getPidScopeName())),
                 Template.getPidScopeNames());

         kvTable1.addSelect("User scope", null, getParm("User scope",
                 HtmlUtil.transform(t.getUserScopeName())),
                 Template.getUserScopeNames());


         // Whether the page is in edit or view mode is decided by the getParm override, which
         // ignores posted values when not editable.
         kvTable1.addYN("Is pidtree?", getParm("Is pidtree?", t.getRules().isPidTree()));

         hRow.add(kvTable1);

         Pattern r = t.getPatterns();

         String s = "";
	 	 s += "<table border=0>";
	 	 if (isEditable()) {
	 	 	s += "<tr><td colspan=2>Type to add: " + buildRuleChoices() + "<hr width=98%></td></tr>";
	 	 }
	 	 // The root is rendered with index 0 and an empty path, which is why every rule path
	 	 // starts with "0".
	 	 s += printPattern(r, 0, "", 0);
	 	 s += "</table>";

	 	 //ADD Pattern Rules Table
         KVTable kvTable2 = new KVTable(out, parmsIn, parmsOut);
    	 kvTable2.addDivider("Rules");
    	 // The rules table itself stays in display mode because the rule HTML already contains its
    	 // own inputs and buttons.
    	 kvTable2.setEditable(false);
         kvTable2.add(s);
         hRow.add(kvTable2);
         hRow.add("</td></tr></table><!-- class=kvBorderTable -->"); //END TABLE

		// returnView is passed on unless this request was a submit that succeeded.
		if (!parmsIn.have("dosubmit") || !invalidFields.isEmpty()) {
			if (parmsIn.have("returnView"))
				printParm("returnView", parmsIn.get1("returnView"));
		}

        if(this.screenHasRWPermission()) hRow.addButtons();
        hRow.print();

    	if ("copy".equals(this.editState) || "new".equals(this.editState))
        		out.println("Fields marked (*) are required.");

		separator();

        // Lists running applications whose key this template matches. Entries that cannot be
        // loaded, internal ones and dead ones are skipped, and hidden ones are only counted unless
        // showHiddenApps is set.
        Ukey[] ras = data.getRunningApplicationKeysByMatchable(t.getUkey());

        DataTable dt = new DataTable(out, parmsIn, parmsOut, session, KEY+".a");
        dt.addTitle("Applications affected by template");
        dt.addHeaderColumn("Effect", "Effect - Relationship to discoverable application");
        dt.addHeaderColumn("Application", "Application - Name of discoverable application");
        dt.addHeaderColumn("Version", "Version - Application version number");
        dt.addHeaderColumn("Host", "Host Name - Where application discovered");
        dt.addHeaderColumn("OS", "Operating System - Where application discovered");
        dt.addHeaderColumn("OSver", "Operating System Version - Where application discovered");
        dt.addHeaderColumn("Arch", "Architecture - Where application discovered");
        dt.addHeaderColumn("Usr", "Users - Number of people currently using application");
        dt.addHeaderColumn("Proc", "Processes - Number associated with this application");

        int hiddenAppCount = 0;
 		if (ras != null) {
        			for (int i = 0; i < ras.length; ++i) {
                    RunningApplication ra = data.getRunningApplication(ras[i]);
                    if (ra == null)        continue;
                    if (ra.isInternal())   continue;
                    if (ra.isDead()) {
                    	logger.info("skipping dead "+ra.getName());
                        continue;
        		 			}

                    if (!showHiddenApps && !this.data.isRunAppVisible(ra.getUkey())) {
        	 			       hiddenAppCount++;
        	 			       continue;
        	 			    }

                    Ukey hostKey = ra.getHostKey();
                    Host h = data.getHost(hostKey);

                    DataTable.DataTableRow row = new DataTable.DataTableRow("");
                    row.add("defined");

                    row.addLink(ra.getName(), new Href("oiras", ra.getUkey(), tornoff));
                    row.add(ra.getVersion());

                    row.add(ra.getHostName());

                    row.add(shortOstype(h.getOstype()));
                    row.add(h.getOsversion());
                    row.add(shortArch(h.getArch()));
                    row.add(ra.getUserCount());
                    row.add(ra.getProcessCount());
                    dt.add(row);


                }
        	}else{
        			DataTable.DataTableRow row = new DataTable.DataTableRow("");

                    // The placeholder row spans all nine header columns. It appears only when the
                    // lookup returns null; an empty array yields an empty table.
                    row.addSpan(9, "No running applications match this template definition .", "orange");
                    dt.add(row);
        	}


        dt.addHeadRight("(" + hiddenAppCount + " hidden)");
        dt.print();
      	out.println("<p>");

        separator();

        //---CONNECTED WORKLOADS---

        DataTable dt2 = new DataTable(out, parmsIn, parmsOut, session, KEY+".w");
        dt2.setCollapsable(false);
        dt2.addHeadLeft("Connected workloads");
        dt2.addHeaderColumn("Name", "Workload Name");
        dt2.addHeaderColumn("ID", "Workload ID");
        dt2.addHeaderColumn("Procmap", "Workload procmap filename");
        dt2.addHeaderColumn("Mapping", "Workload mapping bitmask");
        dt2.addHeaderColumn("Host(s)", "Workload hosts");
        dt2.addHeaderColumn("App(s)", "Workload applications");
        dt2.addHeaderColumn("Created", "Time when workload was created");
        dt2.addHeaderColumn("Modified", "Time when workload was last modified");

        // Workloads are looked up from the same running application keys, including the ones
        // skipped in the table above.
        String[] workloads = data.getConnectedVseWorkloadIds(ras);
        if (workloads != null) {
          for (int i=0; i<workloads.length; ++i) {
	     VseWorkload w = data.getVseWorkload(workloads[i]);
	     DataTable.DataTableRow row = new DataTable.DataTableRow("");
	     row.add(w.getName());
	     row.add(w.getId());
	     row.add(w.getProcmap());
	     row.add(w.getMapping());
	     row.add(w.getHostNames());
	     row.add(w.getApplicationNames());
	     row.addTime(w.getCtime());
	     row.addTime(w.getMtime());
	     dt2.addRow(row);
          }
        }
        dt2.print();
        separator();

        //---DEBRIS---

        DataTable dt3 = new DataTable(out, parmsIn, parmsOut, session, KEY+".d");
        dt3.addTitle("Debris not matched by this template");
        dt3.addHeaderColumn("host", "Host Name - Where application discovered");
        dt3.addHeaderColumn("OS", "Operating System - Where application discovered");
        dt3.addHeaderColumn("OSver", "Operating System Version - Where application discovered");
        dt3.addHeaderColumn("Arch", "Architecture - Where application discovered");

        dt3.addHeaderColumn("pid", "Process Identifier");
        dt3.addHeaderColumn("ppid", "Parent Process Identifier");
        dt3.addHeaderColumn("user", "User Name");
        dt3.addHeaderColumn("group", "Group Name");
        dt3.addHeaderColumn("sid", "Session Identifier");


        dt3.addHeaderColumn("ct", "Controlling Terminal");
        dt3.addHeaderColumn("path", "Executable Path - (arg[0])");
        dt3.addHeaderColumn("arguments", "Arguments");
        dt3.addHeaderColumn("cwd", "Current Working Directory");


        // Lists every debris process of every host, as returned by getDebrisKeys; no matching
        // against this template happens here.
        Ukey[] hostKeys = data.getHostKeys();
        if (hostKeys != null) {
          for (int i=0; i<hostKeys.length; ++i) {
	         Host h = data.getHost(hostKeys[i]);
           Ukey[] debrisKeys = data.getDebrisKeys(hostKeys[i]);
	         if (debrisKeys != null) {
	           for (int j=0; j<debrisKeys.length; ++j) {
		           com.hp.amgr.core.Process d = data.getDebris(hostKeys[i], debrisKeys[j]);
		           if (d != null) {
		             DataTable.DataTableRow row = new DataTable.DataTableRow("");


		             row.add(h.getName());
		             row.add(shortOstype(h.getOstype()));
		             row.add(h.getOsversion());
		             row.add(shortArch(h.getArch()));


		             row.add(d.getPid());
		             row.add(d.getPpid());
		             row.add(d.getUser());
		             row.add(d.getGroup());
		             row.add(d.getSid());

		             row.add(d.getCterm());
		             row.add(d.getPath());
		             row.add(d.getCmdline());
		             row.add(d.getCwd());
		             dt3.add(row);
		           }
	          }
          }
        }
        }
        dt3.print();

	}

	//Override those methods so that if editable is false the edit request parameters are removed
	@Override
	protected final String getParm(String name, String deflt, boolean trimmed) {
    		// In edit mode posted values are used. Otherwise the parameter is removed before
    		// reading, so the default stored value is always returned and values from a cancelled
    		// or saved form cannot override it.
    		if (isEditable()) return super.getParm(name, deflt, trimmed);
    		parmsIn.remove(name);
    		return super.getParm(name, deflt, trimmed);
    	}

    	@Override

    	protected final String getParm(String name, String deflt) {
    		// The two-argument form reads the value untrimmed, through the override above.
    		return getParm(name, deflt, false);
    	}


    	@Override
    	public AmScreen getForward() {
    	    	    // Null unless deleteTemplate succeeded in this request.
    	    	    return forwardScreen;
    	    	}
}
