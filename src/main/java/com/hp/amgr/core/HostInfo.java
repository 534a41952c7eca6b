/*
 * Represents a host entity by name and type, resolving its IP address through Hostname.getIP at
 * construction; setIp can replace it later. Its unique key is built lazily from the hi: prefix
 * plus the name and cached in the inherited ukey field.
 */
package com.hp.amgr.core;

import com.hp.amgr.util.Hostname;
import com.hp.amgr.util.Ukey;

import java.util.logging.Logger;

public class HostInfo extends Entity {
    
    private static final String UKEYPREFIX = "hi:";
    
    static Logger logger = Logger.getLogger ("am.simhostinfo");
    
    String type = null;
    private String ip;
    
    public HostInfo(String name, String type) {
	super(name);
	this.type = type; 
	ip = Hostname.getIP(name);
    }
    
    public String getType() {
	return type;
    }
    
    public String getIp() {
	return ip;
    }
    
    public void setIp(String ip) {
	this.ip = ip;
    }
    
    public void dump() {
	System.out.println("HostInfo " + toString());
    }
    
    public String toString() {
	String s = super.toString();
	s += "type = " + type;
	s += " ip = " + ip;
	return s;
    }
    
    public Ukey getUkey() {
	if (ukey == null) {
	    ukey = new Ukey(UKEYPREFIX + name);
	}
	return ukey;
    }
}
