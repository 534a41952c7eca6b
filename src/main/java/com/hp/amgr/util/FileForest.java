/*
 * Holds a package's file paths in two sets, a sorted set of full paths and a set of their
 * basenames, which addFile updates together under the object's lock. Lookups test either set.
 * encode writes the count and then each path in sorted order, and decode reads them back through
 * addFile, which rebuilds the basenames.
 */
package com.hp.amgr.util;

import com.hp.amgr.io.RuffianInput;
import com.hp.amgr.io.RuffianOutput;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

/*
 * The files of a package, by full path and by basename.
 */
public class FileForest {
	static Logger	logger = Logger.getLogger("am.fileforest");

	/**
	 * Sorted order keeps getFiles, dump and encode in step, and lets deepCompare compare arrays
	 * position by position.
	 */
	private final TreeSet<String>	files = new TreeSet<String>();
	private final Set<String>	basenames = new HashSet<String>();

	/**
	 * With no '/', lastIndexOf gives -1, so the whole string is returned; "/usr/bin/ls" gives
	 * "ls".
	 */
	private static String basename(String path) {
		return	path.substring(path.lastIndexOf('/') + 1);
	}

	public synchronized void addFile(String path) {
		files.add(path);
		basenames.add(basename(path));
	}

	public synchronized int size() {
		return	files.size();
	}

	public synchronized String[] getFiles() {
		return	files.toArray(new String[files.size()]);
	}

	public synchronized boolean match(String fullPath) {
		return	(fullPath != null) && files.contains(fullPath);
	}

	/*
	 * Whether a file has the basename of path (a full path or a bare basename).
	 */
	public synchronized boolean matchBasename(String path) {
		return	(path != null) && basenames.contains(basename(path));
	}

	/*
	 * The largest number of '/' in a path: "/usr/bin/ls" is 3 deep.
	 */
	public synchronized int getMaxDepth() {
		int	max = 0;
		for	(String f : files) {
			// Counts slashes by the length lost on removing them: "/usr/bin/ls" is 11 characters,
			// "usrbinls" is 8, so 3.
			max = Math.max(max, f.length() - f.replace("/", "").length());
		}
		return	max;
	}

	/**
	 * Each getFiles call takes only its own forest's lock, so the two snapshots are taken one
	 * after the other.
	 */
	public boolean deepCompare(FileForest other) {
		return	Arrays.equals(getFiles(), other.getFiles());
	}

	public synchronized void dump() {
		logger.info("FILEFOREST " + files.size() + " files, depth " + getMaxDepth());
		for	(String f : files) {
			logger.fine("  " + f);
		}
	}

	public synchronized void encode(RuffianOutput out) throws IOException {
		out.writeInt(files.size());
		for	(String f : files) {
			out.writeString(f);
		}
	}

	public static FileForest decode(RuffianInput in) throws IOException {
		FileForest	forest = new FileForest();
		int	n = in.readInt();
		for	(int i = 0; i < n; i++) {
			// The basenames are not encoded; addFile derives them again.
			forest.addFile(in.readString());
		}
		return	forest;
	}
}
