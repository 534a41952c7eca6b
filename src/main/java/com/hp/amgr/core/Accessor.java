package com.hp.amgr.core;

import java.util.logging.Logger;

/**
 *    Common base for data accessors, holding the file separator
 *  and the data logger.
 */


public abstract class Accessor {

	static final String SEPARATOR = System.getProperty("file.separator");
    static Logger logger = Logger.getLogger("am.data");
}
