package com.hp.amgr.io;

public class Ruffian {
	
	/*
	 * Tag characters of a simple string-based serialization format.
	 */
	
	
	protected static final char	STRING	= 'S';
	protected static final char	INT		= 'I';
	protected static final char	LONG	= 'L';
	protected static final char	DOUBLE	= 'D';
	protected static final char	BOOLEAN	= 'B';
}
