package com.hp.amgr.core.api;

/*
 * Define global constants used elsewhere
 */
public class AdVseApiConstants
{
        /* type indicators */
        public static final int TYPE_VISIBLE = 1;               /* data visible to the caller */
        public static final int TYPE_LIVE = 2;                  /* unprojected data actively used */
        public static final int TYPE_PROJECTABLE = 4;   /* (bitmask) data can be projected */

        /* projection options */
        public static final int PROJ_IGNOREVERSION = 1; /* projection ignores versions */
        public static final int PROJ_IGNOREIMMUTABLE = 2; /* Ignore immutability */
}
