// Stand-in for the HP Application Discovery agent: one report to the core and its reply, in Ruffian.
package standin;

import com.hp.amgr.Constants;
import com.hp.amgr.io.RuffianInput;
import com.hp.amgr.io.RuffianOutput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Report {

	public static class Proc {
		public int pid, ppid, uid, gid, sid;
		public String rApp = "*", user = "", group = "", path = "", args = "", cwd = "", tty = "";
		public long start;
		public boolean system;
		public double cpu, userCpu, sysCpu, niceCpu;
		public long rssData, rssText, rssStack, rssPrivate, rssOther, vssData, vssText, vssStack, vssMmap;
	}

	public static class Pkg {
		public String name, version, title = "", description = "";
		public long installTime;
		public List<String> exec = new ArrayList<String>(), other = new ArrayList<String>();
	}

	public String host, ip, channel = "back";
	public int agentVersion = 1;
	public long seqno, time = System.currentTimeMillis();
	public String ostype = System.getProperty("os.name"), osversion = System.getProperty("os.version"),
		arch = System.getProperty("os.arch"), model = "";
	public int processors = Runtime.getRuntime().availableProcessors();
	public long physMem, totalRealMem, activeRealMem, totalVirtMem, activeVirtMem;
	public double cpuPct, cpuUserPct, cpuSysPct, cpuNicePct;
	public long ratePageIn, ratePageOut, ratePgSwapIn, ratePgSwapOut, rateSysCalls = -1;
	public List<String> freqs = new ArrayList<String>();
	public List<Proc> procs = new ArrayList<Proc>();
	// the package list, sent only when not null
	public List<Pkg> pkgs = null;
	// file lists the core asked for
	public List<Pkg> files = new ArrayList<Pkg>();

	// the reply: commands as { command, name, value, name, value ... }, package requests as { name, version }
	public List<String[]> commands = new ArrayList<String[]>();
	public List<String[]> requests = new ArrayList<String[]>();

	public String encode() throws IOException {
		RuffianOutput o = new RuffianOutput();
		o.writeString(Constants.AMPROTOVERSION);
		o.writeString(host);
		o.writeString(ip);
		o.writeString(channel);
		o.writeInt(agentVersion);
		o.writeLong(seqno);
		o.writeLong(time);
		o.writeString(ostype);
		o.writeString(osversion);
		o.writeString(arch);
		o.writeString(model);
		o.writeInt(processors);
		for (long l : new long[] { physMem, totalRealMem, activeRealMem, totalVirtMem, activeVirtMem }) {
			o.writeLong(l);
		}
		for (double d : new double[] { cpuPct, cpuUserPct, cpuSysPct, cpuNicePct }) {
			o.writeDouble(d);
		}
		for (long l : new long[] { ratePageIn, ratePageOut, ratePgSwapIn, ratePgSwapOut, rateSysCalls }) {
			o.writeLong(l);
		}
		writeStrings(o, freqs);
		o.writeInt(procs.size());
		for (Proc p : procs) {
			o.writeInt(p.pid);
			o.writeString(p.rApp);
			for (int i : new int[] { p.ppid, p.uid, p.gid, p.sid }) {
				o.writeInt(i);
			}
			for (String s : new String[] { p.user, p.group, p.path, p.args, p.cwd, p.tty }) {
				o.writeString(s);
			}
			o.writeLong(p.start);
			o.writeBoolean(p.system);
			for (double d : new double[] { p.cpu, p.userCpu, p.sysCpu, p.niceCpu }) {
				o.writeDouble(d);
			}
			for (long l : new long[] { p.rssData, p.rssText, p.rssStack, p.rssPrivate, p.rssOther,
					p.vssData, p.vssText, p.vssStack, p.vssMmap }) {
				o.writeLong(l);
			}
			// no ports
			o.writeInt(0);
		}
		o.writeBoolean(pkgs != null);
		if (pkgs != null) {
			o.writeInt(pkgs.size());
			for (Pkg k : pkgs) {
				o.writeString(k.name);
				o.writeString(k.version);
				o.writeString(k.title);
				o.writeString(k.description);
				// top packages, no patches
				o.writeString("");
				o.writeString("");
				o.writeBoolean(false);
				o.writeLong(k.installTime);
			}
		}
		o.writeInt(files.size());
		for (Pkg k : files) {
			o.writeString(k.name);
			o.writeString(k.version);
			writeStrings(o, k.exec);
			writeStrings(o, k.other);
		}
		return o.toString();
	}

	static void writeStrings(RuffianOutput o, List<String> strings) throws IOException {
		o.writeInt(strings.size());
		for (String s : strings) {
			o.writeString(s);
		}
	}

	public void decodeReply(String reply) throws IOException {
		RuffianInput in = new RuffianInput(reply);
		for (int n = in.readInt(); n > 0; n--) {
			String command = in.readString();
			String[] c = new String[1 + 2 * in.readInt()];
			c[0] = command;
			for (int i = 1; i < c.length; i++) {
				c[i] = in.readString();
			}
			commands.add(c);
		}
		for (int n = in.readInt(); n > 0; n--) {
			requests.add(new String[] { in.readString(), in.readString() });
		}
	}
}
