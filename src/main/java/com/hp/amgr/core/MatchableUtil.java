package com.hp.amgr.core;

import com.hp.amgr.core.api.AdVseApiConstants;

import java.util.Objects;

/*
 * Whether two matchables stand for the same application: the same kind (package or template), the same name,
 * and the same version unless the mapping ignores versions.
 */
public class MatchableUtil {
	public static boolean matches(Matchable self, Matchable other, int mapping) {
		if	(other == null || self.getClass() != other.getClass() || !self.getName().equals(other.getName())) {
			return	false;
		}
		return	((mapping & AdVseApiConstants.PROJ_IGNOREVERSION) != 0)
			|| Objects.equals(self.getVersion(), other.getVersion());
	}
}
