package com.hp.amgr.core;

import com.hp.amgr.util.Ukey;

import java.io.Serializable;

public abstract class Entity implements Serializable {
	static final String SEPARATOR = System.getProperty("file.separator");
	  Long id;
	    String name = null;
	    Ukey ukey = null;
	    protected long ctime = 0;
	    protected long mtime = 0;

	    public String toString() {
		return "name=" + name + " ctime=" + ctime + " mtime=" + mtime;
	    }

	    protected Entity() {
		ctime = System.currentTimeMillis();
		mtime = ctime;
	    }

	    protected Entity(String name, long ctime) {
		this.name = name;
		this.ctime = ctime;
		this.mtime = ctime;
	    }

	    protected Entity(String name) {
		this.name = name;
		ctime = System.currentTimeMillis();
		mtime = ctime;
	    }

	    protected Entity(long ctime) {
		this.ctime = ctime;
		this.mtime = ctime;
	    }

	    protected Entity(long ctime, String name) {
		this.ctime = ctime;
		this.mtime = ctime;
		this.name = name;
	    }

	    public String getName() {
		return name;
	    }

	    public String getFilename() {
		assert name != null : "missing name";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < name.length(); i++) {
		    if (Character.isLetterOrDigit(name.charAt(i)))
			sb.append(name.charAt(i));
		}
		assert sb.length() > 0 : "null filename for " + name;
		return sb.toString();
	    }

	    public long getCtime() {
		return ctime;
	    }

	    public long getMtime() {
		return mtime;
	    }

	    public void setMtime(long mtime) {
		this.mtime = mtime;
	    }

	    public void touch() {
		mtime = System.currentTimeMillis();
	    }

	    public boolean newerThan(Entity e) {
		return mtime > e.mtime;
	    }

	    public boolean olderThan(Entity e) {
		return mtime < e.mtime;
	    }

	    public abstract void dump();

	    /**
	     * Unique key for this object
	     */
	    public abstract Ukey getUkey();

	    protected void setUkey(Ukey uk){
		this.ukey = uk;
	    }
	    /**
	     * Is the second key the same as this entity's key?
	     */
	    boolean sameAs(Ukey ukey) {
		Ukey thisUkey = getUkey();
		if (thisUkey.equals(ukey))
		    return true;
		return false;
	    }

	    /**
	     * used when deleting an object from the cache so that
	     * I can tell if the object has been deleted or not
	     */
	    public void trash() {
		ctime = -1L;
		mtime = -1L;
		name = null;
		ukey = null;
	    }
		/**
		 * @return the id
		 */
		@SuppressWarnings("unused")
		private Long getId() {
			return id;
		}
		/**
		 * @param id2 the id to set
		 */
		@SuppressWarnings("unused")
		private void setId(Long id2) {
			this.id = id2;
		}
		/**
		 * @param name the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}

}
