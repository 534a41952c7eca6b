/*
 * Routes node queries, events, host attribute updates and security log messages to one lazily
 * created SimComImpl, and drops each call while that handle reports it is not logged on.
 */
package com.hp.amgr.core;

import java.util.logging.Logger;

public class SimCommunicator {
  static Logger logger = Logger.getLogger("am.sim");
  private static SimComImpl SimComImplHandle = null;
  private static SimCommunicator singleton = null;
  /**
   * Lock held while the shared handle is read and created, so concurrent callers build at most one
   * SimComImpl.
   */
  private static Object mutex = new Object();  // used for delayed creating
																							 // SimComImpl()

  private void SimCommunicator() {
  }

  public static synchronized SimCommunicator getSimCommunicator() {
    if (singleton == null) {
      logger.info("new SimCommunicator");
      singleton = new SimCommunicator();
    }
    return singleton;
  }

  public static SimComImpl getSimComImplHandle() {
  	synchronized(mutex){
  		SimComImpl my_handle = SimComImplHandle;
      if (my_handle == null) {
        my_handle = new SimComImpl();
        SimComImplHandle = my_handle;
      }
      
      // Even a freshly created handle is returned only once logged on; otherwise callers get null
      // and skip their work.
      return my_handle.isSimLogon() ? my_handle : null;	
    }
  }

  public synchronized void getSimNodes() {
    SimComImpl my_handle = getSimComImplHandle();
    if (my_handle != null)
      my_handle.getSimNodes();
  }

  public void postSimEvent(Event event) {
    SimComImpl my_handle =getSimComImplHandle();
    if (my_handle != null)
      my_handle.postSimEvent(event);
  }

  public boolean updateHostDataAttr(Host host) {
    SimComImpl my_handle = getSimComImplHandle();
  	if (my_handle != null)
  		return my_handle.updateHostDataAttr(host);
  	// False also means no logged-on handle, which callers cannot tell apart from a failed update.
  	return false;
  }
  
  public void postSecurityLogMessage(String msg) {
    SimComImpl my_handle = getSimComImplHandle();
  	if (my_handle != null)	my_handle.postSecurityLogMessage(msg);
  }
}
