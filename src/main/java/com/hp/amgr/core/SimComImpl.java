/*
 * Keeps a session with the HP SIM server on localhost through the MXPI partner library, and uses
 * it to sync hosts and events with Application Manager. Each public operation first calls
 * renewedLogonToken, which checks the cached token and rebuilds the session when needed. The
 * session state is mxpiMain, logonToken and firstErrorTime. getSimNodes pulls the server and
 * client node lists, keeps only qualifying HP-UX and IA64 Linux machines, registers them as hosts
 * and writes each host's aMgrData attribute back to SIM. Other methods read Application Manager
 * events, post events and add audit log entries.
 */
package com.hp.amgr.core;

import com.hp.amgr.io.SimSslUtil;
import com.hp.amgr.util.NumberUtil;
import com.hp.mx.soap.v5_0.client.MxpiAttribute;
import com.hp.mx.soap.v5_0.client.MxpiEZNode;
import com.hp.mx.soap.v5_0.client.MxpiEvent;
import com.hp.mx.soap.v5_0.client.MxpiGetNodesResults;
import com.hp.mx.soap.v5_0.client.MxpiMainFactory;
import com.hp.mx.soap.v5_0.client.MxpiPartnerLibrary;

import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class SimComImpl {
  /**
   * Shared by every instance; all messages from this class go to the "am.sim" logger.
   */
  static Logger logger = Logger.getLogger("am.sim");
  /**
   * Wall-clock millis of the first failure in the current run of failures; 0 means no failure is
   * pending.
   */
  long firstErrorTime = 0;
  MxpiPartnerLibrary mxpiMain = null;
  String logonToken = null;
  String CMS = null;
  Vector<HostInfo> hostsInfo = null;
  Pattern delim = null;
  /**
   * When true, selected nodes are logged in detail and every aMgrData write is read back to
   * confirm it.
   */
  boolean verify = false;
  /**
   * Static, so one failure/success notice pair is shared by all instances: postSimEvent raises
   * POST_SIM_FAILURE once per run of failures and POST_SIM_SUCCESS once after it.
   */
  static boolean simPostErrorReported = false;
  /**
   * Built by createHostAttributes; each holds one aMgrData attribute, set to "true" or "false",
   * and is reused for every node written.
   */
  MxpiAttribute[] hostAttrHasData = null;
  MxpiAttribute[] hostAttrNoData = null;
  /**
   * Holds the MxpiEvent objects kept by the last get_SIM_events call.
   */
  Vector SIM_AM_events = null;

  protected boolean hasPreviousError() {
    return (firstErrorTime != 0);
  }

  protected long getErrorDuration() {
    // Returns 0 rather than a duration when no failure is recorded, so a caller comparing against
    // a timeout never triggers.
    if (firstErrorTime == 0) return firstErrorTime;
    return System.currentTimeMillis() - firstErrorTime;
  }

  protected void putPreviousError(boolean flag) {
    // Setting keeps the earliest failure time, so repeated failures do not reset the clock;
    // clearing resets it to 0.
    if (flag) {
      if(!hasPreviousError()){
      	firstErrorTime = System.currentTimeMillis();
      }
    } else 
      firstErrorTime = 0; 
  }

  private synchronized String startSimSession() {
    // reuse or re-establish SIM connection for every 2 minutes
    long reconnection_millis = 120 * 1000L;
    // The client is rebuilt only when there is none, or failures have lasted more than 120000 ms.
    // A failure 30 seconds old keeps the existing client and only retries the logon.
    if (mxpiMain == null || getErrorDuration() > reconnection_millis) {
      try {
        logger.info("new MxpiMain");
        CMS = "localhost";
        // must call setup before instanating MxpiMain
        SimSslUtil.setUpGlobalSslProperties();
        
        // unless get error, pretend no previous error
        putPreviousError(false);
        mxpiMain = (MxpiPartnerLibrary) MxpiMainFactory
            .create(0, CMS, 50001, true);

      } catch (Exception e) {
        putPreviousError(true);
        logger.warning("Can not create SIM reader." + e.getMessage());
      }
    }

    // The token is dropped before the retry, so a failed logon returns null instead of a stale
    // token.
    logonToken = null;
    if (mxpiMain != null)
      try {
        SimSslUtil.setUpGlobalSslProperties();
        logonToken = mxpiMain.logonAsRoot(null); // using the local admin
        // account

      } catch (Exception e) {
        putPreviousError(true);
        logger.warning("HP-SIM logon failed. " + e.toString());
      }

    // logon successful, remove previous error indication
    if(logonToken != null) putPreviousError(false);
    return logonToken;
  }

  public SimComImpl() {
    String verification = Properties.getProperties().getProperty(
        "am.verification");
    // Only the exact string "1" turns verification on.
    verify = verification.equals("1");

    // Runs before the collections are built, so the object exists even if SIM cannot be reached;
    // later calls retry through renewedLogonToken.
    startSimSession();

    hostsInfo = new Vector<HostInfo>();
    SIM_AM_events = new Vector();
    delim = Pattern.compile("[^0-9]");
    createHostAttributes();
  }

  /**
   * Returns the cached token when SIM confirms it is valid. Otherwise, including when the validity
   * check throws, it starts a new session and returns its token or null.
   */
  synchronized String renewedLogonToken() {
    String old_logon_token = logonToken;
    if (old_logon_token == null || mxpiMain == null) {
      return startSimSession();
    }

    boolean isvalid = false;
    try {
      isvalid = mxpiMain.isValidLogonToken(old_logon_token);
    } catch (Exception e) {
      isvalid = false;
    }

		if(!isvalid) {	// restart sim session
		return startSimSession();
		} else 
			return old_logon_token;
  }

	public boolean isSimLogon(){
		return renewedLogonToken() != null;
	}
	
  /**
   * Matches names case-insensitively and returns the first match. A missing name is logged and
   * gives -1.
   */
  private int get_attribute_index(MxpiAttribute[] attrs, String attribute_name) {
  	for(int i = 0; i < attrs.length; i++)
			if(attrs[i].getName().equalsIgnoreCase(attribute_name))
				return i;

		logger.warning("Can not find SIM Node attribute: " + attribute_name);
    return -1;
  }
	
	// the attribute's value, "" when the node lacks it
	private String getAttribute(MxpiAttribute[] attributes, String name) {
		int index = get_attribute_index(attributes, name);
		return (index < 0) ? "" : attributes[index].getValue();
	}
	
  /**
   * Accepts only workstation or server devices running HP-UX 11.11 or later, or Linux on an IA64
   * model with kernel 2.4.9 or later. The version parts are combined into one number before
   * comparing.
   */
  private boolean filter(MxpiEZNode node) {
    MxpiAttribute[] simAttrs = node.getAttributes();

    String deviceType = getAttribute(simAttrs, "DeviceType");
    if (!"workstation".equalsIgnoreCase(deviceType)
        && !"server".equalsIgnoreCase(deviceType))
      return false;

    String osName = getAttribute(simAttrs, "OSName");
    String osVersion = getAttribute(simAttrs, "OSRevision");
		String model = getAttribute(simAttrs, "Model");
    // Without an OSName attribute, the OS is read from SysDescription: the first word is the OS
    // name and the third word is its version.
    if ("".equalsIgnoreCase(osName)) {  // handle NOT-BY-SIM agent case
		  String sysDesc = getAttribute(simAttrs, "SysDescription");
      String[] tokens = sysDesc.split(" ");
      osName = tokens[0];
      // For HP-UX the leading letters and dot are stripped, so "B.11.31" becomes "11.31".
      if("HP-UX".equalsIgnoreCase(osName))
		  	osVersion = tokens[2].replaceFirst("^\\D+\\.", "");  // B.11.31
		  else if("Linux".equalsIgnoreCase(tokens[0])){
			  osVersion = tokens[2];
				// Uses the whole description as the model so the IA64 test below can find the
				// architecture in it.
				model = sysDesc; // HP AGENT does not set model properly
			}
		}

    if ("HPUX".equalsIgnoreCase(osName) || "HP-UX".equalsIgnoreCase(osName)) {
      String[] versions = osVersion.split("\\.");
      // HP-UX major*1000+minor must reach 11011: "11.31" gives 11*1000+31 = 11031 and passes,
      // while "11.00" gives 11000 and fails.
      return (versions.length >= 2
          && NumberUtil.parseInt(versions[0]) * 1000 + NumberUtil.parseInt(versions[1]) >= 11011);

    } else if ("Linux".equalsIgnoreCase(osName)) {
      String[] versions = osVersion.split("\\.");
      // Linux needs "IA64" in the model and major*1000000+minor*1000+patch of at least 2004009:
      // "2.6.16" gives 2006016 and passes, "2.4.8" gives 2004008 and fails.
      return (model.toUpperCase().indexOf("IA64") >= 0 && versions.length >= 3
          && NumberUtil.parseInt(versions[0]) * 1000000 + NumberUtil.parseInt(versions[1]) * 1000
          + NumberUtil.parseInt(versions[2]) >= 2004009);
    }
    return false;
  }

  /**
   * Logs a node's hostname, aMgrData, device type and, for servers and workstations, the OS,
   * version and last description word; only called when verification is on.
   */
  public void print_node_info(MxpiEZNode node) {
    MxpiAttribute[] simAttrs = node.getAttributes();

    int DeviceType_index = get_attribute_index(simAttrs, "DeviceType");
    int aMgrData_index = get_attribute_index(simAttrs, "aMgrData");

    String SysDesc = getAttribute(simAttrs, "SysDescription");
    String[] SysDesc_tokens = SysDesc.split(" ");

    String hostname = node.getHostname();
    if (hostname.length() > 0) {
      logger.info("hostname: " + hostname);
      logger
          .info("aMgrData: "
              + ((aMgrData_index == -1) ? "No Attribute" : simAttrs[aMgrData_index]
                  .getValue()));

      logger.info("DeviceType: " + simAttrs[DeviceType_index].getValue());
      if ((simAttrs[DeviceType_index].getValue().equalsIgnoreCase("workstation") || simAttrs[DeviceType_index]
          .getValue().equalsIgnoreCase("server"))
          && SysDesc.length() > 0) {
        logger.info("OS: " + SysDesc_tokens[0]);
        logger.info("OS Ver: " + SysDesc_tokens[2]);
        logger.info("ARCH: " + SysDesc_tokens[SysDesc_tokens.length - 1]);
      }
    } else
      logger.info("BLANK hostname");
    logger.info("---------------------------------------------");
  }

  /**
   * Scans the attributes in order and returns the last recognized partition or VM subtype from the
   * first run of DeviceSubType entries, defaulting to "Server". For [DeviceSubType=nPar,
   * DeviceSubType=HPVMHost, OSName] it returns "HPVMHost".
   */
  private String getLocationType(MxpiEZNode node) {
    String lastValidType = "Server";
    boolean isDeviceSubType = false;

    MxpiAttribute[] simAttrs = node.getAttributes();
    for (int i = 0; i < simAttrs.length; i++) {
      if (simAttrs[i].getName().equalsIgnoreCase("DeviceSubType")) {
        isDeviceSubType = true;

        String type = simAttrs[i].getValue();
        if (type.equals("nPar") || type.equals("vPar")
            || type.equals("HPVMHost") || type.equals("HPVMGuest")
            || type.equals("VMHost") || type.equals("VMGuest"))
          lastValidType = type;

      } else if (isDeviceSubType)
        break;
    }
    return lastValidType;
  }

  /**
   * Adds a HostInfo to hostsInfo for each node that passes filter and has a non-blank hostname. A
   * null array adds nothing.
   */
  private void appendHostInfoList(MxpiEZNode[] nodes) {
    if (nodes != null)
      for (int i = 0; i < nodes.length; i++) {
        if (filter(nodes[i])) {

          String hostname = nodes[i].getHostname();
          if (hostname.length() > 0) {
            HostInfo info = new HostInfo(hostname, getLocationType(nodes[i]));
            MxpiAttribute[] node_attrs = nodes[i].getAttributes();
            int ip_indx = get_attribute_index(node_attrs, "IPAddress");
            if (ip_indx < 0)
              info.setIp("0.0.0.0");
            else {
              String ip = node_attrs[ip_indx].getValue();
              if (ip == null || ip.length() == 0)
                ip = "0.0.0.0";
              info.setIp(ip);
            }
            hostsInfo.add(info);
            if (verify)
              logger.info("SELECTED: ");
          } else
            logger.warning("Encounter a host with a blank name.  Skip this host.");
        }
        // print info based on verification flag
        if (verify)
          print_node_info(nodes[i]);
      }
  }

  public void getSimNodes() {
    MxpiEZNode[] Server_NodeList = null;
    MxpiEZNode[] Client_NodeList = null;
    
    String mylogon = renewedLogonToken();
    if (mylogon == null)
      return;

    if (mxpiMain != null) {
      try {
				logger.info("Getting server nodes from HP SIM");
				    	
      	// Raises the client timeout to five minutes, since the full node-list requests can be
      	// slow.
      	mxpiMain.setTimeout(5 * 60 * 1000);
				Server_NodeList = mxpiMain.getNodeList(mylogon, "All Servers");
				
        logger.info("Getting client nodes from HP SIM");
				Client_NodeList = mxpiMain.getNodeList(mylogon, "All Clients");
      } catch (Exception e) {
        logger.warning("Unable to get nodes from HP SIM." + e.getMessage());
      }

      // build a host list
      logger.info("Creating a list of hosts from HP SIM server and client nodes.");

      // Cleared on every refresh, so hostsInfo reflects only the latest fetch.
      hostsInfo.clear();
      appendHostInfoList(Server_NodeList);
      appendHostInfoList(Client_NodeList);

      for (int i = 0; i < hostsInfo.size(); i++) {
        HostInfo hostInfo = hostsInfo.get(i);
        // Each selected host is found or added in the shared Data store. It is marked as
        // SIM-sourced and typed, then its aMgrData is written to SIM.
        Host h = Data.getData().findaddHost(hostInfo.getName(),
        		hostInfo.getIp(), Host.AgentSource.SIM);
        
        h.setAgentSource(Host.AgentSource.SIM);
        h.setHostType(hostsInfo.get(i).getType());
        updateHostDataAttr(h);
      }
    }
  }

  private boolean is_AM_event(String description) {
  	// Requires at least 19 characters, the length of "Application Manager", so the substring below
  	// cannot go out of range.
  	if(description != null && description.length() > 18){
  		String prefix = description.substring(0, "Application Manager".length());
  		return prefix.equals("Application Manager");
  	}
  	
  	return false;
  }
  
  public void get_SIM_events(long afterTime) {
    String mylogon = renewedLogonToken();
    if (mylogon == null)
      return;

    MxpiEvent events[] = null;
    // Cleared before the query, so a failed or empty fetch leaves no events from the previous
    // call.
    SIM_AM_events.clear();
    	
    try {
    	// Asks for events after afterTime, and keeps only those whose short description starts
    	// with "Application Manager".
    	events = mxpiMain.getEvents(mylogon, true, false, afterTime, null);
    } catch (Exception e) {
	    logger.warning("Unable to call getEvents " + e.getMessage());
    }

    if (events == null)
      return;
    
    for(int i = 0; i < events.length; ++i){
    	if (is_AM_event(events[i].getShortDescription())) {
      	SIM_AM_events.add(events[i]);
      }
    }
  }

  public void postSecurityLogMessage(String msg){
    String mylogon = renewedLogonToken();
    try {
    	mxpiMain.addAuditLogEntry(mylogon, "MX_ACTION_NONE", null, msg);
    } catch (Exception ee) {
			logger.warning("postSecurityLogMessage(\"" + msg + "\") failed:" + ee);
    }
  }
    
  public String postSimEvent(Event event) {
    String Ret_val_array = null;
    
    // The event's detail body is sent as lines of XML that name the event's generator as its
    // source.
    String[] edata = {
      "<?xml version=\"1.0\" encoding=\"utf-8\" ?>",
      "<event>",
      "<labelTitle>Application Manager Event Detail</labelTitle>",
      "<sysLongDescription> Event source: " + event.getGenerator() 
        + "</sysLongDescription>",
      "</event>"
    };
    
    try {
      String mylogon =  renewedLogonToken();
      Ret_val_array = mxpiMain.addEvent(mylogon,
          (event.getLocationName() == null ? CMS : event.getLocationName()),
          event.getSimType(), event.getSimSeverity(), event.getSimState(),
          edata);
      
      logger.info("postSimEvent addEvent Ret_val_array=" + Ret_val_array);
      // Marks the event as delivered so callers can tell which events reached SIM.
      event.setSentToSim(true);
      
      // if previous error has been reported, clear the error now
      if(simPostErrorReported ){
      	simPostErrorReported = false;
      	Event.create(EventType.Type.POST_SIM_SUCCESS);
      }
    } catch (Exception e) {
      logger.warning("postSimEvent Execution failed. Exception: " 
          + e + ": unable to post event  " + event);
      
      event.setSentToSim(false);
      
    	// only report one time error
      if(!simPostErrorReported){
      	simPostErrorReported = true;
      	Event.create(EventType.Type.POST_SIM_FAILURE);
      }
    }

    logger.info("Ret_val_array " + Ret_val_array);
    return Ret_val_array;
  }

  public void createHostAttributes() {
    MxpiAttribute attrNoData = null;
    MxpiAttribute attrHasData = null;

    hostAttrNoData = new MxpiAttribute[1];
    attrNoData = new MxpiAttribute();
    attrNoData.setName("aMgrData");
    attrNoData.setValue("false");
    hostAttrNoData[0] = attrNoData;

    hostAttrHasData = new MxpiAttribute[1];
    attrHasData = new MxpiAttribute();
    attrHasData.setName("aMgrData");
    attrHasData.setValue("true");
    hostAttrHasData[0] = attrHasData;
  }

  /**
   * Looks up the SIM node for this host's name. It returns null if the query or reading its node
   * list throws.
   */
  protected MxpiEZNode[] getMxpiEZNodes(Host host) {
    String hostname[] = new String[1];
    hostname[0] = host.getName();

    MxpiEZNode simEZNodes[] = null;
    MxpiGetNodesResults simNodesResult = null;

    try {
      String mylogon = renewedLogonToken();
      simNodesResult = mxpiMain.getNodes(mylogon, hostname);
    } catch (Exception e) {
      logger.warning("Unable to get MxpiGetNodesResults from HP SIM."
          + e.getMessage());
      return null;
    }

    try {
      simEZNodes = simNodesResult.getNodes();
    } catch (Exception e) {
      logger.warning("Unable to get a list of nodes from HP SIM."
          + e.getMessage());
      return null;
    }

    return simEZNodes;
  }

  protected boolean verifySimHostDataAttr(Host host) {
    boolean hostAdded = false;

    MxpiEZNode simEZNodes[] = getMxpiEZNodes(host);
    if (simEZNodes == null) {
      logger.warning("aMgrData - null MxpiEZNode for " + host.getName());
      return false;
    } else if (simEZNodes.length == 0) {
      logger.warning("aMgrData - empty MxpiEZNode for " + host.getName());
      return false;
    }
    // The first node returned is taken as the host's node and compared with the value the host
    // expects.
    Host.SimHostDataAttr expectedAttr = host.getSimHostDataAttr();
    MxpiAttribute simAttrs[] = simEZNodes[0].getAttributes();

    int attrIndex = get_attribute_index(simAttrs, "aMgrData");
    // A node with no aMgrData attribute counts as unverified.
    if (attrIndex == -1) {
      logger.warning("aMgrData was set, but not present in "
          + simEZNodes[0].getHostname());
    } else {
      String expectedValue = expectedAttr.getValue();
      String simAttrValue = simAttrs[attrIndex].getValue();
      if (simAttrValue.equals(expectedValue)) {
        logger.fine("aMgrData value: " + simAttrValue + " for "
            + simEZNodes[0].getHostname() + " is set correctly.");
        hostAdded = true;
      } else {
        logger.warning("aMgrData value: " + simAttrValue + " for "
            + simEZNodes[0].getHostname() + " does not match expected value: "
            + expectedValue);
      }
    }
    return hostAdded;
  }

  protected boolean setSimHostDataAttr(Host host) {

    MxpiEZNode simEZNodes[] = getMxpiEZNodes(host);
    if (simEZNodes == null) {
      logger.warning("aMgrData - null MxpiEZNode for " + host.getName());
      return false;
    } else if (simEZNodes.length == 0) {
      logger.warning("aMgrData - empty MxpiEZNode for " + host.getName());
      return false;
    }

    Host.SimHostDataAttr attr = host.getSimHostDataAttr();
    MxpiAttribute mxpiAttr[] = null;

    // Any value other than TRUE writes "false", so SIM always receives a definite aMgrData value.
    if (attr == Host.SimHostDataAttr.TRUE)
      mxpiAttr = hostAttrHasData; // for data on the server
    else
      mxpiAttr = hostAttrNoData; // for no data on the server

    // Replaces the node's whole attribute array with the single aMgrData entry before it is
    // written back to SIM.
    simEZNodes[0].setAttributes(mxpiAttr);
    try {
      String mylogon = renewedLogonToken();
      mxpiMain.setNodes(mylogon, simEZNodes, false, false, false);
      return true;
    } catch (Exception e) {
      logger.warning("Unable to set HP SIM nodes." + e.toString());
      return false;
    }
  }

  public boolean updateHostDataAttr(Host host) {
    boolean flag = setSimHostDataAttr(host);
    
    // Read-back verification runs only after a successful write and only when verification is on;
    // otherwise the write result is returned as is.
    if(flag && verify)
    	flag = verifySimHostDataAttr(host);
    
  	return flag;
  }
}
