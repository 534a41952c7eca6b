package com.hp.amgr.io;

import com.caucho.hessian.client.HessianRuntimeException;

import java.lang.reflect.Method;
import java.util.HashMap;

public class MetaData {
	
	static final int	MANGLE_NONE		= 0;
	static final int	MANGLE_TRIVIAL	= 1;
	static final int	MANGLE_HASHED	= 2;
	static final int	MANGLE_FULL		= 3;
	
	protected int		mangleLevel;
	
	HashMap methodMap;

	public MetaData(Class	api_class) {
		// Use the least mangling level at which every method
		// gets a distinct mangled name.
		Method[] method_list = api_class.getMethods();
		HashMap method_map = null;
		int level;
		for (level = 0; level <= MANGLE_FULL; level++) {
			mangleLevel = level;
			method_map = new HashMap();
			for (int i = 0; i < method_list.length; i++) {
				Method method = method_list[i];
				String mangled_name = mangleMethod(method);
				method_map.put(mangled_name, method);
			}
			if (method_map.size() == method_list.length) {
				break;
			}
		}

		if (level > MANGLE_FULL) {
			throw new HessianRuntimeException(
					"Method overloading ambiguity");
		}
		methodMap = method_map;
	}

	public Method	findMethod(String	mangled_name) {
		return	(Method)methodMap.get(mangled_name);
	}

	/**
	 * Build the mangled name of a method according to the current mangle level.
	 * 
	 * @param method the method to mangle
	 * @return the mangled name
	 */
	public String	mangleMethod(Method	method) {

		String	m_name = method.getName();
		int		mangle_level = mangleLevel;
		if	(mangle_level == MANGLE_NONE) {
			return	m_name;
		}
		Class[] params = method.getParameterTypes();
		int num_args = params.length;
		if (num_args == 0) {
			return	m_name;
		} else if (mangle_level == MANGLE_TRIVIAL) {
			// just tack on a number of args
			return	m_name + '/' + num_args;
		} else if (mangle_level == MANGLE_HASHED) {
			int			h = 1059888478; // random but stable
			for	(int i = 0; i < params.length; i++) {
				Class type = params[i];
				String	typeName = type.getName();
				h = (h >>> 11) ^ typeName.hashCode();
			}
			return	m_name + '/' + Integer.toHexString(h);
		} else {
			// use the full class name for each arg
			StringBuffer sb = new StringBuffer(m_name);
			for	(int i = 0; i < params.length; i++) {
				Class type = params[i];
				String typeName = type.getName();
				sb.append('/');
				sb.append(typeName);
			}
			return	sb.toString();
		}
	}
}
