package com.hp.mx.soap.v5_0.client;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * Stand-in for HP Systems Insight Manager's partner library (com.hp.mx.soap.v5_0.client), which the core
 * reaches at localhost:50001. This SIM keeps its data in a directory of its own, the system property
 * "mx.standin.dir" (default /var/opt/mx-standin). Without that directory SIM is absent: every call fails as
 * against a SIM that does not answer (so logonAsRoot fails). The server side (com.hp.mx.soap.v5_0.server)
 * reads the same files. Plain text files, one record a line, fields separated by tabs:
 *   nodes   <host name>  <IP address>  <attribute>=<value> ...
 *           The IP address is the attribute IPAddress; attributes keep their order and a name may repeat.
 *           "All Servers" lists the nodes with DeviceType=Server, "All Clients" those with DeviceType=Workstation.
 *           The core needs DeviceType of every node; OSName, OSRevision and Model of every server and workstation
 *           (SysDescription when OSName is empty, and of every node when am.verification is 1); it reads
 *           DeviceSubType and aMgrData. setNodes replaces or appends attributes and rewrites the file.
 *   users   <user>  <logon token>  <tool> ...   the tools the user is authorized for, e.g. "Application
 *           Discovery RW"; logonAsRoot answers the token of user root.
 *   events  <time ms>  <node>  <event type>  <severity>  <state>  <event data>   appended by addEvent
 *   audit   <time ms>  <user>  <action>  <message>   appended by addAuditLogEntry
 */
public class MxpiPartnerLibrary {
	MxpiPartnerLibrary() {
	}

	public static File dir() throws IOException {
		File	dir = new File(System.getProperty("mx.standin.dir", "/var/opt/mx-standin"));
		if	(!dir.isDirectory())
			throw	new ConnectException("HP SIM does not answer: no " + dir);
		return	dir;
	}

	static List<String[]> read(String name) throws IOException {
		File	file = new File(dir(), name);
		List<String[]>	records = new ArrayList<String[]>();
		if	(file.exists())
			for	(String line : Files.readAllLines(file.toPath()))
				if	(line.length() > 0)
					records.add(line.split("\t"));
		return	records;
	}

	static synchronized void append(String name, String... fields) throws IOException {
		Files.writeString(new File(dir(), name).toPath(), String.join("\t", fields) + "\n",
			StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/* the users record of a logon token, or null */
	public static String[] user(String token) throws IOException {
		for	(String[] user : read("users"))
			if	(user.length > 1 && user[1].equals(token))
				return	user;
		return	null;
	}

	private static String[] logon(String token) throws Exception {
		String[]	user = user(token);
		if	(user == null)
			throw	new Exception("HP SIM: invalid logon token");
		return	user;
	}

	private static List<MxpiEZNode> nodes() throws IOException {
		List<MxpiEZNode>	nodes = new ArrayList<MxpiEZNode>();
		for	(String[] fields : read("nodes")) {
			MxpiAttribute[]	attributes = new MxpiAttribute[fields.length - 1];
			attributes[0] = new MxpiAttribute("IPAddress", fields[1]);
			for	(int i = 2; i < fields.length; i++) {
				int	eq = fields[i].indexOf('=');
				attributes[i - 1] = new MxpiAttribute(fields[i].substring(0, eq), fields[i].substring(eq + 1));
			}
			nodes.add(new MxpiEZNode(fields[0], attributes));
		}
		return	nodes;
	}

	public String logonAsRoot(String unused) throws Exception {
		for	(String[] user : read("users"))
			if	(user.length > 1 && user[0].equals("root"))
				return	user[1];
		throw	new Exception("HP SIM: no logon for root");
	}

	public boolean isValidLogonToken(String token) throws Exception {
		return	user(token) != null;
	}

	public void setTimeout(int millis) {
	}

	public MxpiEZNode[] getNodeList(String token, String list) throws Exception {
		logon(token);
		String	type = "All Clients".equals(list) ? "Workstation" : "Server";
		List<MxpiEZNode>	found = new ArrayList<MxpiEZNode>();
		for	(MxpiEZNode node : nodes())
			for	(MxpiAttribute attribute : node.getAttributes())
				if	(attribute.getName().equals("DeviceType")) {
					if	(attribute.getValue().equalsIgnoreCase(type))
						found.add(node);
					break;
				}
		return	found.toArray(new MxpiEZNode[0]);
	}

	public MxpiGetNodesResults getNodes(String token, String[] names) throws Exception {
		logon(token);
		List<MxpiEZNode>	found = new ArrayList<MxpiEZNode>();
		for	(MxpiEZNode node : nodes())
			for	(String name : names)
				if	(node.getHostname().equalsIgnoreCase(name))
					found.add(node);
		return	new MxpiGetNodesResults(found.toArray(new MxpiEZNode[0]));
	}

	/* the three flags are not used here */
	public void setNodes(String token, MxpiEZNode[] changed, boolean flag1, boolean flag2, boolean flag3)
		throws Exception {
		logon(token);
		synchronized (MxpiPartnerLibrary.class) {
			List<MxpiEZNode>	nodes = nodes();
			for	(MxpiEZNode change : changed) {
				MxpiEZNode	node = null;
				for	(MxpiEZNode n : nodes)
					if	(n.getHostname().equalsIgnoreCase(change.getHostname()))
						node = n;
				if	(node == null)
					throw	new Exception("HP SIM: no node " + change.getHostname());
				List<MxpiAttribute>	attributes = new ArrayList<MxpiAttribute>(Arrays.asList(node.getAttributes()));
				for	(MxpiAttribute attribute : change.getAttributes()) {
					int	i = 0;
					while	(i < attributes.size() && !attributes.get(i).getName().equalsIgnoreCase(attribute.getName()))
						i++;
					if	(i < attributes.size())
						attributes.set(i, attribute);
					else
						attributes.add(attribute);
				}
				node.setAttributes(attributes.toArray(new MxpiAttribute[0]));
			}
			StringBuilder	text = new StringBuilder();
			for	(MxpiEZNode node : nodes) {
				MxpiAttribute[]	attributes = node.getAttributes();
				text.append(node.getHostname()).append('\t').append(attributes[0].getValue());
				for	(int i = 1; i < attributes.length; i++)
					text.append('\t').append(attributes[i].getName()).append('=').append(attributes[i].getValue());
				text.append('\n');
			}
			Files.writeString(new File(dir(), "nodes").toPath(), text);
		}
	}

	/* the events after a time; the flags and the filter are not used here */
	public MxpiEvent[] getEvents(String token, boolean flag1, boolean flag2, long after, String filter)
		throws Exception {
		logon(token);
		List<MxpiEvent>	found = new ArrayList<MxpiEvent>();
		for	(String[] event : read("events"))
			if	(Long.parseLong(event[0]) > after)
				found.add(new MxpiEvent(event[2]));
		return	found.toArray(new MxpiEvent[0]);
	}

	/* the event's id */
	public String addEvent(String token, String node, String type, String severity, String state, String[] data)
		throws Exception {
		logon(token);
		String	id = String.valueOf(System.currentTimeMillis());
		append("events", id, node, type, severity, state, String.join("", data));
		return	id;
	}

	public void addAuditLogEntry(String token, String action, String unused, String message) throws Exception {
		append("audit", String.valueOf(System.currentTimeMillis()), logon(token)[0], action, message);
	}
}
