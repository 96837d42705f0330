/*
 * Publishes ContextServiceImpl over Dubbo with the logcontext filter and no registry, then refers
 * to it by direct URL with the same filter. main puts each key=value argument into both the
 * caller's SLF4J MDC and InvocationInfoProxy, calls seen, and prints the provider thread's MDC and
 * summary as returned by the call.
 */
package com.galnovex.dubbo.rpc.filter;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.galnovex.iuap.context.InvocationInfoProxy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.MDC;

/**
 * 示例：发布并引用一个启用 logcontext 的服务，参数 key=value 放入消费端，打印生产者端所见
 */
public class LogContextExample {

	public interface ContextService {
		Map<String, Map<String, String>> seen();
	}

	public static class ContextServiceImpl implements ContextService {
		/**
		 * Runs on the provider thread and copies the thread-local entries into a new map, so the
		 * returned summary does not depend on the provider's live map.
		 */
		public Map<String, Map<String, String>> seen() {
			Map<String, String> summary = new HashMap<String, String>();
			Iterator<Entry<String, String>> invocationSummrys = InvocationInfoProxy.getSummry();
			while (invocationSummrys.hasNext()) {
				Entry<String, String> invocationSummry = invocationSummrys.next();
				summary.put(invocationSummry.getKey(), invocationSummry.getValue());
			}
			Map<String, Map<String, String>> seen = new HashMap<String, Map<String, String>>();
			seen.put("MDC", MDC.getCopyOfContextMap());
			seen.put("summary", summary);
			return seen;
		}
	}

	public static ContextService exportAndRefer() {
		ApplicationConfig application = new ApplicationConfig("log-context-example");
		ProtocolConfig protocol = new ProtocolConfig("dubbo");
		// With one provider thread, consecutive calls reuse the same thread, so any thread-local
		// state left behind by one call would show up in the next.
		protocol.setThreads(1);
		ServiceConfig<ContextService> service = new ServiceConfig<ContextService>();
		service.setApplication(application);
		// With no registry, the consumer must use the direct URL below; 20880 is the default port
		// of the dubbo protocol, which is left unset here.
		service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
		service.setProtocol(protocol);
		service.setInterface(ContextService.class);
		service.setRef(new ContextServiceImpl());
		// The filter is set on both the exporting side and the referring side.
		service.setFilter("logcontext");
		service.export();

		ReferenceConfig<ContextService> reference = new ReferenceConfig<ContextService>();
		reference.setApplication(application);
		reference.setInterface(ContextService.class);
		reference.setUrl("dubbo://127.0.0.1:20880");
		reference.setFilter("logcontext");
		return reference.get();
	}

	public static void main(String[] args) {
		ContextService contextService = exportAndRefer();
		for (String arg : args) {
			// A limit of 2 keeps any further '=' in the value: "a=b=c" gives key "a" and value
			// "b=c". An argument with no '=' yields a one-element array, so item[1] throws
			// ArrayIndexOutOfBoundsException.
			String[] item = arg.split("=", 2);
			MDC.put(item[0], item[1]);
			InvocationInfoProxy.setParameter(item[0], item[1]);
		}
		Map<String, Map<String, String>> seen = contextService.seen();
		System.out.println("provider MDC: " + seen.get("MDC"));
		System.out.println("provider summary: " + seen.get("summary"));
		// Dubbo 的线程会让 JVM 一直运行
		System.exit(0);
	}
}
