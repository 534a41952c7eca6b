/*
 * Renders the server configuration tab: a read-only or editable table of server counts and
 * version, a "Max Events" setting, and a graph with a dropdown that picks its time bounds.
 * preprint stores a changed global event limit and prunes events before any HTML is written. print
 * then wraps content in the shared top and bottom of the screen. The graph bounds offered depend
 * on how much history fits, which is the process interval of the first host times the maximum
 * interval size. The tornoffGraph value chooses between the full layout and the graph alone.
 */
package com.hp.amgr.ui.sim2;

import com.hp.amgr.Constants;
import com.hp.amgr.core.RealInterval;
import com.hp.amgr.ui.sim2.components.HRow;
import com.hp.amgr.ui.sim2.components.KVTable;
import com.hp.amgr.ui.sim2.util.Parms;
import com.hp.amgr.util.Ukey;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

public class ServerConfigScreen extends ConfigScreen {

    public static final String KEY = "secs";
    public static final String TABTITLE = "AD Server";
    
    private static final String CONTEXTHELP_ID = "AdServerData";

    public ServerConfigScreen(PrintWriter out, Parms parmsIn, Parms parmsOut,HttpSession sessionIn) throws IOException {
        super(out, parmsIn, parmsOut,sessionIn);
        // this screen uses dynamic images
        hasDynImage = true;
    }

    @Override
    protected String getContextHelpId() {
       return CONTEXTHELP_ID;
    }

    /**
     * Allowed values for the global event limit; the one equal to the stored property is
     * preselected.
     */
    String[] all_options = { "10", "50", "100", "150", "200", "250", "300", "350", "400", "450", "500","1000" };
    // graph bounds in ms, parallel to graph_options
    long graph_range[] = { 1, 300000, 600000, 1200000, 3600000, 7200000, 21600000, 86400000, 604800000, 2592000000L };
    /**
     * Labels parallel to graph_range: index i offers graph_options[i] only when graph_range[i]
     * fits into the history.
     */
    String[] graph_options = { "auto", "5m", "10m", "20m", "1h", "2h", "6h", "1d", "1w", "1mo" };
    /**
     * "auto" is the fallback when the request has no graph_bounds parameter.
     */
    String DEFAULT_GRAPH_OPTION = graph_options[0];

    /**
     * Builds the tables and lays them out; every string added here goes straight into the page as
     * HTML.
     */
    private void content() {
        separator();

        // kvtable for everything
        
        HRow hRow= new HRow(out, parmsIn, parmsOut); // outer 
        KVTable kvTable = new KVTable(out, parmsIn, parmsOut);
        kvTable.setEditable(screenHasRWPermission());
        kvTable.addDivider("Server Configuration");
        kvTable.add("Version", Constants.AMVERSION);
        kvTable.add("Protocol version", Constants.AMPROTOVERSION);
        kvTable.addPct("Warmup", data.getWarmup());
        kvTable.add("Run Aps", data.getRunningApplicationCount());
        kvTable.add("Inst Aps", data.getInstalledApplicationCount());
        kvTable.add("Packages", data.getPackageCount());
        kvTable.add("Hosts", data.getHostCount());
        kvTable.add("Procs", data.getProcessCount());
        kvTable.add("Unmatched procs", data.getDebrisCount());
        kvTable.add("Active hosts", data.getActiveHostCount());
        
        // Without write permission the select tag is never opened, and the options built below are
        // discarded in favour of plain text.
        String options = "";
        int selected_index = 0;
        if ( screenHasRWPermission() ) {
            options = "<select style=width:50px; name=global_max_events onchange=\"setSelect(this);\">"; // fixed width for this dropdown
        }
        for (int i=0; i<all_options.length; i++) {
            options += "<option value="+all_options[i];
            // The stored property is compared as a string, so "100" matches but "0100" does not.
            if(all_options[i].equals(data.getProperty("events.globalmaxevents"))) {
                options += " selected";
                selected_index = i;  // save the i value.
            }
            options += ">";
            options += all_options[i];
        }
        options += "</select>";
        if ( screenHasRWPermission() ) {
            kvTable.add("Max Events", options );
        } else {
           // If no option matched, selected_index stays 0 and the read-only view shows "10" rather
           // than the stored value.
           kvTable.add("Max Events", all_options[selected_index] );
        }
        
        // kv table bot graph controller
        KVTable graphTable = new KVTable(out,parmsIn,parmsOut);
        graphTable.setEditable(true);
        graphTable.addDivider("Graph Controller");
        
        // configure dropdown
        String dropdown = "<select name=graph_bounds onchange=\"setSelect(this);\">";
        String currentval = parmsIn.get1("graph_bounds");
        if (currentval==null) {
            currentval = DEFAULT_GRAPH_OPTION;
        }
        Ukey[] hosts = data.getHostKeys();
        // With no hosts, null is passed as the host key.
        long interval = data.getProcessInterval(hosts.length > 0 ? hosts[0] : null);
        // Turns the interval into milliseconds so it can be compared with graph_range.
        interval *= 1000;
        // Span of history that can be kept: for example a 60 s interval (60000 ms) and a max size
        // of 1000 give 60,000,000 ms.
        long maxsize = interval * RealInterval.getMaxSize();
        long ms;
        int idx = 0;

        // only offer bounds that fit into the available history
        for(int i=0; i<graph_range.length; i++) {
            ms = graph_range[i];
            // With the example maxsize of 60,000,000, bounds up to 6h (21,600,000) fit and 1d
            // (86,400,000) stops the loop, so idx is 7 and "auto" through "6h" are offered.
            if(ms > maxsize) break;
            idx++;
        }
        
        for (int i=0; i<idx; i++) {
            dropdown += "<option value="+graph_options[i];
            // A requested bound that was cut off above matches no option, so the browser shows the
            // first option as selected.
            if (currentval.equals(graph_options[i])) {
                dropdown += " selected";
            }
            dropdown += ">";
            dropdown += graph_options[i];
        }

        dropdown += "</select>";
        graphTable.add("Graph Bounds", dropdown );

        // The graph is drawn with currentval as requested, even if that bound is not among the
        // offered options.
        hRow.add(imageLink("s", currentval, null, 1.0, 1.0));  // graph
        hRow.add(graphTable); // configure
        // "none" prints the config table beside the graph row, "g1" prints only the graph row, and
        // any other value prints neither.
        if ( tornoffGraph.equals("none") ){
            HRow outer = new HRow(out, parmsIn, parmsOut); // outer 
            outer.add(kvTable);
            // add graph and contoller datatables here
            if ( isTearoffable ) {
                // The tear-off header and footer go on the inner graph row, so they frame the
                // graph and its controller only.
                hRow.setHeader( getTearOffTop("g1") );
                hRow.setFooter( getTearOffBottom() );
            }
            outer.add(hRow);
            outer.print();
        } else if ( tornoffGraph.equals("g1") ) {
            // graph only, not the kvtable
            hRow.print();
        }

    }

    @Override
    public void preprint() {
        // Runs before HTML output, so the new limit and the pruning are in effect when the page is
        // drawn.
        if (parmsIn.have("new_global_max_events") && screenHasRWPermission()) {
            String form_value = parmsIn.get1("new_global_max_events");
            String value_from_cms = data.getProperty("events.globalmaxevents");
            // only a number of events above 0: anything else would prune them all
            if ( !value_from_cms.equals(form_value) && getParm("new_global_max_events", 0) > 0 ) {
                data.setPropertyString("events.globalmaxevents",form_value);
                // Pruning follows the property change so that events are trimmed against the new
                // limit.
                data.pruneEvents();
            }
        }
        // The parent preprint runs after the event limit has been handled.
        super.preprint();
    }
    
    /**
     * Exceptions from content are caught so that printBottom still closes the page.
     */
    @Override
    public void print() {

        super.printTop();
        
        try {

            content();

        } catch( Exception e ) {
            printException(e);
            logger.warning("caught "+e);
        }

        super.printBottom();
    }

}
