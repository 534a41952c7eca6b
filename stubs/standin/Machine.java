// Stand-in for the HP Application Discovery agent: what it reads of this machine, from /proc and dpkg.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Machine {

	// USER_HZ: clock ticks per second of /proc
	static final int HZ = 100;

	Map<String,String> users = names("/etc/passwd");
	Map<String,String> groups = names("/etc/group");
	// per pid: user ticks, system ticks, time of the last report
	Map<Integer,long[]> lastTicks = new HashMap<Integer,long[]>();
	long[] lastCpu = new long[8];
	long[] lastVm = null;
	long lastVmTime = 0;

	// the host fields, cpu shares and rates since the last call
	void host(Report r) {
		r.model = read("/sys/class/dmi/id/product_name").trim();
		List<String> mem = lines("/proc/meminfo");
		r.physMem = r.totalRealMem = field(mem, "MemTotal");
		r.activeRealMem = r.totalRealMem - field(mem, "MemAvailable");
		r.totalVirtMem = r.totalRealMem + field(mem, "SwapTotal");
		r.activeVirtMem = r.activeRealMem + field(mem, "SwapTotal") - field(mem, "SwapFree");
		// user nice system idle iowait irq softirq steal
		String[] f = lines("/proc/stat").get(0).trim().split("\\s+");
		long[] cpu = new long[8];
		double total = 0;
		for (int i = 0; i < 8; i++) {
			cpu[i] = Long.parseLong(f[i + 1]) - lastCpu[i];
			lastCpu[i] += cpu[i];
			total += cpu[i];
		}
		if (total > 0) {
			r.cpuPct = 1 - (cpu[3] + cpu[4]) / total;
			r.cpuUserPct = cpu[0] / total;
			r.cpuNicePct = cpu[1] / total;
			r.cpuSysPct = (cpu[2] + cpu[5] + cpu[6]) / total;
		}
		List<String> vmstat = lines("/proc/vmstat");
		long now = System.currentTimeMillis();
		long[] vm = { field(vmstat, "pgpgin"), field(vmstat, "pgpgout"), field(vmstat, "pswpin"), field(vmstat, "pswpout") };
		if (lastVm != null && now > lastVmTime) {
			r.ratePageIn = (vm[0] - lastVm[0]) * 1000 / (now - lastVmTime);
			r.ratePageOut = (vm[1] - lastVm[1]) * 1000 / (now - lastVmTime);
			r.ratePgSwapIn = (vm[2] - lastVm[2]) * 1000 / (now - lastVmTime);
			r.ratePgSwapOut = (vm[3] - lastVm[3]) * 1000 / (now - lastVmTime);
		}
		lastVm = vm;
		lastVmTime = now;
		for (String line : lines("/proc/cpuinfo")) {
			if (line.startsWith("cpu MHz")) {
				r.freqs.add(line.substring(line.indexOf(':') + 1).trim());
			}
		}
	}

	// every process of /proc
	void processes(Report r) {
		long boot = field(lines("/proc/stat"), "btime") * 1000;
		long now = System.currentTimeMillis();
		Map<Integer,long[]> ticks = new HashMap<Integer,long[]>();
		for (File d : new File("/proc").listFiles()) {
			String stat = d.getName().matches("\\d+") ? read(d + "/stat") : "";
			if (stat.length() == 0) {
				continue;
			}
			try {
				// the fields after "(comm)", from state on
				String[] s = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
				List<String> status = lines(d + "/status");
				String[] argv = read(d + "/cmdline").split("\0");
				Report.Proc p = new Report.Proc();
				p.pid = Integer.parseInt(d.getName());
				p.ppid = Integer.parseInt(s[1]);
				p.sid = Integer.parseInt(s[3]);
				p.uid = (int) field(status, "Uid");
				p.gid = (int) field(status, "Gid");
				p.user = users.containsKey("" + p.uid) ? users.get("" + p.uid) : "" + p.uid;
				p.group = groups.containsKey("" + p.gid) ? groups.get("" + p.gid) : "" + p.gid;
				// the executable, else argv[0], else [comm] of a kernel thread
				p.path = link(d + "/exe");
				if (p.path.length() == 0) {
					p.path = argv[0].length() > 0 ? argv[0].trim() : "[" + stat.substring(stat.indexOf('(') + 1, stat.lastIndexOf(')')) + "]";
				}
				p.args = String.join(" ", Arrays.copyOfRange(argv, 1, Math.max(argv.length, 1)));
				p.cwd = link(d + "/cwd");
				p.tty = tty(Integer.parseInt(s[4]));
				p.start = boot + Long.parseLong(s[19]) * 1000 / HZ;
				// PF_KTHREAD
				p.system = (Long.parseLong(s[6]) & 0x00200000L) != 0;
				long[] t = { Long.parseLong(s[11]), Long.parseLong(s[12]), now };
				long[] last = lastTicks.containsKey(p.pid) ? lastTicks.get(p.pid) : new long[] { 0, 0, p.start };
				double elapsed = Math.max(now - last[2], 1) * HZ / 1000.0;
				p.userCpu = (t[0] - last[0]) / elapsed;
				p.sysCpu = (t[1] - last[1]) / elapsed;
				p.cpu = p.userCpu + p.sysCpu;
				p.niceCpu = Integer.parseInt(s[16]) > 0 ? p.cpu : 0;
				ticks.put(p.pid, t);
				p.rssData = p.rssPrivate = field(status, "RssAnon");
				p.rssText = field(status, "RssFile");
				p.rssOther = field(status, "RssShmem");
				p.vssData = field(status, "VmData");
				p.vssText = field(status, "VmExe");
				p.vssStack = field(status, "VmStk");
				p.vssMmap = field(status, "VmSize") - p.vssData - p.vssText - p.vssStack;
				r.procs.add(p);
			} catch (RuntimeException e) {
				// the process went away while being read
			}
		}
		lastTicks = ticks;
	}

	// the installed packages of dpkg
	static List<Report.Pkg> packages() throws IOException {
		List<Report.Pkg> pkgs = new ArrayList<Report.Pkg>();
		String list = run("dpkg-query", "-W", "-f",
			"${db:Status-Status}\t${binary:Package}\t${Package}\t${Version}\t${binary:Summary}\t${Description}\u001e");
		for (String record : list.split("\u001e")) {
			String[] f = record.split("\t", 6);
			if (f.length < 6 || !f[0].equals("installed")) {
				continue;
			}
			Report.Pkg k = new Report.Pkg();
			k.name = f[2];
			k.version = f[3];
			k.title = f[4];
			k.description = f[5];
			k.installTime = new File("/var/lib/dpkg/info/" + f[1] + ".list").lastModified();
			pkgs.add(k);
		}
		return pkgs;
	}

	// the files of a package, executable or not
	static Report.Pkg files(String name, String version) throws IOException {
		Report.Pkg k = new Report.Pkg();
		k.name = name;
		k.version = version;
		for (String line : run("dpkg", "-L", name).split("\n")) {
			File f = new File(line);
			if (f.isFile()) {
				(f.canExecute() ? k.exec : k.other).add(line);
			}
		}
		return k;
	}

	static String run(String... command) throws IOException {
		java.lang.Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			p.waitFor();
		} catch (InterruptedException e) {
		}
		return out;
	}

	static String read(String file) {
		try {
			return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	static List<String> lines(String file) {
		return Arrays.asList(read(file).split("\n"));
	}

	static String link(String file) {
		try {
			return Files.readSymbolicLink(Paths.get(file)).toString();
		} catch (Exception e) {
			return "";
		}
	}

	// the first number of a "key: n [kB]" or "key n" line, in bytes for kB
	static long field(List<String> lines, String key) {
		for (String line : lines) {
			String[] f = line.split("[:\\s]+");
			if (f[0].equals(key) && f.length > 1) {
				return Long.parseLong(f[1]) * (f.length > 2 && f[2].equals("kB") ? 1024 : 1);
			}
		}
		return 0;
	}

	// the name of each id of a passwd or group file
	static Map<String,String> names(String file) {
		Map<String,String> names = new HashMap<String,String>();
		for (String line : lines(file)) {
			String[] f = line.split(":");
			if (f.length > 2) {
				names.put(f[2], f[0]);
			}
		}
		return names;
	}

	// the name of a controlling terminal number
	static String tty(int nr) {
		int major = (nr >> 8) & 0xfff;
		int minor = (nr & 0xff) | ((nr >> 12) & 0xfff00);
		if (major >= 136 && major <= 143) {
			return "pts/" + ((major - 136) * 256 + minor);
		}
		if (major == 4) {
			return "tty" + minor;
		}
		return "";
	}
}
