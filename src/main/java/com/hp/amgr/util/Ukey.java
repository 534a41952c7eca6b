package com.hp.amgr.util;

import com.hp.amgr.io.RuffianInput;
import com.hp.amgr.io.RuffianOutput;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

/*
 * Unique key of an entity: a prefix such as "h:" or "ra:" and a name.
 * Two keys are equal when their strings are; toString() gives the string back.
 */
public class Ukey implements Serializable {
	private final String	key;

	public Ukey(String key) {
		this.key = (key == null) ? "" : key;
	}

	public Ukey(String prefixAndName, String version) {
		this(prefixAndName + ":" + version);
	}

	public static Ukey make(String key) {
		return	new Ukey(key);
	}

	public static Ukey[] toArray(Map<Ukey, ?> map) {
		if	(map == null) {
			return	new Ukey[0];
		}
		synchronized (map) {
			return	map.keySet().toArray(new Ukey[0]);
		}
	}

	public static Ukey[] toArray(Ukey key) {
		return	(key == null) ? null : new Ukey[] { key };
	}

	public boolean matches(String keyString) {
		return	key.equals(keyString);
	}

	public boolean startsWith(String prefix) {
		return	key.startsWith(prefix);
	}

	public boolean sameAs(Ukey other) {
		return	equals(other);
	}

	public void encode(RuffianOutput out) throws IOException {
		out.writeString(key);
	}

	public static Ukey decode(RuffianInput in) throws IOException {
		return	new Ukey(in.readString());
	}

	public boolean equals(Object o) {
		return	(o instanceof Ukey) && key.equals(((Ukey) o).key);
	}

	public int hashCode() {
		return	key.hashCode();
	}

	public String toString() {
		return	key;
	}
}
