/*
 * Holds per-thread string key/value call data in a ThreadLocal HashMap. The named setters and
 * setParameter write into the calling thread's map, getSummry walks it, and reset drops it so the
 * next access starts from a fresh empty map.
 */
package com.galnovex.iuap.context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 当前线程内部的调用信息，生产者端在服务调用前填入，调用后清除
 */
public class InvocationInfoProxy {

	/**
	 * Each thread lazily gets its own map on first get, so values set on one thread are never seen
	 * by another.
	 */
	private static final ThreadLocal<Map<String, String>> context = new ThreadLocal<Map<String, String>>() {
		@Override
		protected Map<String, String> initialValue() {
			return new HashMap<String, String>();
		}
	};

	public static void setSysid(String sysid) {
		setParameter("sysid", sysid);
	}

	public static void setToken(String token) {
		setParameter("token", token);
	}

	public static void setTenantid(String tenantid) {
		setParameter("tenantid", tenantid);
	}

	public static void setUserid(String userid) {
		setParameter("userid", userid);
	}

	public static void setCallid(String callid) {
		setParameter("callid", callid);
	}

	public static void setLocale(String locale) {
		setParameter("locale", locale);
	}

	public static void setLogints(String logints) {
		setParameter("logints", logints);
	}

	public static void setParameter(String key, String value) {
		context.get().put(key, value);
	}

	// 调用摘要：各项按其名称，其他参数按其 key
	public static Iterator<Entry<String, String>> getSummry() {
		// The iterator is live over the thread's map, so adding a key while iterating throws
		// ConcurrentModificationException.
		return context.get().entrySet().iterator();
	}

	public static void reset() {
		// After remove, the next get runs initialValue again and yields an empty map.
		context.remove();
	}
}
