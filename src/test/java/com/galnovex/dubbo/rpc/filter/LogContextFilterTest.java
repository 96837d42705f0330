/*
 * Every test uses one shared service, which is exported and referred to once. cleanCaller clears
 * the caller thread's MDC and InvocationInfoProxy before each test. callWithContext seeds
 * caller-side values and asks the provider what it saw. The last test drives LogContextFilter
 * directly, without a network call.
 */
package com.galnovex.dubbo.rpc.filter;

import static org.junit.Assert.*;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.proxy.javassist.JavassistProxyFactory;
import com.galnovex.dubbo.rpc.filter.LogContextExample.ContextService;
import com.galnovex.iuap.context.InvocationInfoProxy;

import java.io.StringWriter;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.MDC;

public class LogContextFilterTest {

	/**
	 * Created once when the class loads, so all tests share the same single-threaded provider.
	 */
	private static final ContextService contextService = LogContextExample.exportAndRefer();

	@Before
	public void cleanCaller() {
		MDC.clear();
		InvocationInfoProxy.reset();
	}

	private Map<String, Map<String, String>> callWithContext() {
		MDC.put("traceId", "t-1");
		InvocationInfoProxy.setToken("abc");
		InvocationInfoProxy.setSysid("s1");
		InvocationInfoProxy.setUserid("u1");
		InvocationInfoProxy.setParameter("custom", "c1");
		return contextService.seen();
	}

	@Test
	public void callerContextReachesProviderMdc() {
		Map<String, String> mdc = callWithContext().get("MDC");
		assertEquals("t-1", mdc.get("traceId"));
		assertEquals("abc", mdc.get("iuap_token"));
		// With the caller MDC cleared but InvocationInfoProxy still holding the token, the
		// provider still sees iuap_token.
		MDC.clear();
		assertEquals("abc", contextService.seen().get("MDC").get("iuap_token"));
	}

	@Test
	public void providerFillsInvocationInfo() {
		Map<String, String> summary = callWithContext().get("summary");
		assertEquals("abc", summary.get("token"));
		assertEquals("s1", summary.get("sysid"));
		assertEquals("u1", summary.get("userid"));
		assertEquals("c1", summary.get("custom"));
	}

	@Test
	public void providerThreadIsCleanAfterCall() {
		callWithContext();
		// Clears only the caller's side, so any of these keys on the provider side would have to
		// be left over on its single thread from the previous call.
		cleanCaller();
		Map<String, Map<String, String>> seen = contextService.seen();
		for (String key : new String[] {"traceId", "iuap_token", "token", "sysid", "userid", "custom"}) {
			assertFalse(key, seen.get("MDC").containsKey(key));
			assertFalse(key, seen.get("summary").containsKey(key));
		}
	}

	@Test
	public void failureWhileCopyingIsLoggedAndRpcExceptionReachesCaller() {
		StringWriter log = new StringWriter();
		// Captures log4j output in memory so the warning text can be matched.
		Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
		// RpcContext 无 url，复制时出错
		RpcContext.removeContext();
		// Wraps the implementation as an invoker directly, so the filter runs on the test thread
		// with no remoting.
		Invoker<ContextService> invoker = new JavassistProxyFactory().getInvoker(new LogContextExample.ContextServiceImpl(), ContextService.class, URL.valueOf("dubbo://127.0.0.1/ContextService"));
		RpcInvocation invocation = new RpcInvocation("seen", new Class<?>[0], new Object[0]);
		LogContextFilter filter = new LogContextFilter();
		// Even when copying fails, the call still returns a value.
		assertNotNull(filter.invoke(invoker, invocation).getValue());
		// (?s) lets '.' cross line breaks, so a multi-line stack trace after the message still
		// matches.
		assertTrue(log.toString().matches("(?s)WARN - .*Exception in LogContextFilter, rpc url.*"));
		try {
			// ContextService has no method named "missing", so the invoker fails. The test
			// requires the resulting RpcException to propagate out of the filter.
			invocation.setMethodName("missing");
			filter.invoke(invoker, invocation);
			fail();
		} catch (RpcException expected) {
		}
	}
}
