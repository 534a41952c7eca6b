/*
 * Holds ICAP data for a system as strings: software version, system and unique ids, serial and
 * product numbers, processor counts, cell count and memory. Setters store each value unchanged,
 * and each getter returns the string NA in place of a field that is null, so callers never receive
 * null from them.
 */
package com.hp.amgr.core;

import java.io.Serializable;

/** A class that holds ICAP data
 */

public class Icap implements Serializable 
{

    /* Fields */

    Long id;
    /**
     * Every field starts null and stays null until its setter is called with a value; the getters
     * below turn null into NA.
     */
    String swVersion = null;
    String sysId = null;
    String serialNo = null;
    String prodNo = null;
    String uniqId = null;
    String totalProcessors = null;
    String activeProcessors = null;
    String icapCells = null;
    String icapProcessors = null;
    String icapMem = null;
    
    /* getters and setters */
    
    private Long getId() { 
        return id;
    }
    
    private void setId(Long i) {
        id = i;
    }

    public void setSwVersion(String swv) {
	swVersion = swv;
    }

    public void setSysId(String sid) {
	sysId = sid;
    }
    
    public void setSerialNo(String sno) {
	serialNo = sno;
    }
    
    public void setProdNo(String pno) {
	prodNo = pno;
    }
    
    public void setUniqId(String uid) {
	uniqId = uid;
    }
    
    public void setTotalProcessors(String tp) {
	totalProcessors = tp;
    }
    
    public void setActiveProcessors(String ap) {
	activeProcessors = ap;
    }
    
    public void setIcapCells(String ic) {
	icapCells = ic;
    }
    
    public void setIcapProcessors(String ip) {
	icapProcessors = ip;
    }
    
    public void setIcapMem(String im) {
	icapMem = im;
    }

    /**************** Getters *****************************/

    public String getSwVersion() {
        // Returns NA before setSwVersion is called or after setSwVersion(null); an empty string is
        // returned as it is, not replaced.
        if(swVersion != null) {
	    return swVersion;
	}
	return "NA";
    }

    public String getSysId() {
	if(sysId != null) {
	    return sysId;
	}
	return "NA";
    }
    
    public String getSerialNo() {
	if(serialNo != null) {
	    return serialNo;
	}
	return "NA";
    }
    
    public String getProdNo() {
	if(prodNo != null) {
	    return prodNo;
	}
	return "NA";
    }
    
    public String getUniqId() {
	if(uniqId != null) {
	    return uniqId;
	}
	return "NA";
    }

    /**
     * Processor counts are kept as the strings supplied and never parsed, so any text set here
     * comes back unchanged, and NA stands for a count that was never given.
     */
    public String getTotalProcessors() {
	if(totalProcessors != null) {
	    return totalProcessors;
	}
	return "NA";
    }

    public String getActiveProcessors() {
	if(activeProcessors != null) {
	    return activeProcessors;
	}
	return "NA";
    }
    
    public String getIcapCells() {
	if(icapCells != null) {
	    return icapCells;
	}
	return "NA";
    }
    
    public String getIcapProcessors() {
	if(icapProcessors != null) {
	    return icapProcessors;
	}
	return "NA";
    }
    
    public String getIcapMem() {
	if(icapMem != null) {
	    return icapMem;
	}
	return "NA";
    }

    
}
