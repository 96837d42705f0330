/*
 * Carries logging and caller context across a Dubbo call in both directions. Before the call, a
 * consumer copies its SLF4J MDC map and the InvocationInfoProxy summary into the RpcContext
 * attachments, while a provider copies the incoming attachments into MDC and into
 * InvocationInfoProxy. After the call, only the provider side cleans up: it resets
 * InvocationInfoProxy, removes the attachments whose keys are in MDC, and clears MDC, so the
 * worker thread keeps no context from this request. Failures in either step are logged as warnings
 * and do not stop the call.
 */
package com.galnovex.dubbo.rpc.filter;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.galnovex.iuap.context.InvocationInfoProxy;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.MDC;

/**
 * 日志过滤器
 * 将rpc远程调用的上下文信息传入到日志数据中，用于日志切面打印的参数
 * consumer 端  [log4j RpcContext] ===> [RpcContext attachments] ===>[Invocation attachments]
 * provider 端：[Invocation attachments] ===>[log4j RpcContext]
 */
@Activate(order = 999999)
public class LogContextFilter implements Filter {
	
	//token 在 RpcContext attachments 中的 key
	private static final String IUAP_TOKEN = "iuap_token";
	
	private static final Logger logger = LoggerFactory.getLogger(LogContextFilter.class);
	
	/**
	 * The RpcContext is read once and passed to both hooks, so cleanup acts on the same context
	 * that setup filled. doAfterInvoke runs in finally, so provider cleanup happens whether the
	 * call returns or throws.
	 */
	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
		Result result = null;
		RpcContext cxt = RpcContext.getContext();
		//消费端生产者端调用前
		doBeforeInvoke(cxt);
		try {
			result = invoker.invoke(invocation);	
		} catch (RpcException e) {
			throw e;
		} finally {
			//消费端生产者端调用后
			doAfterInvoke(cxt);
		}
       return result;
	}

	/**
	 * 消费端和生产者端调用操作前，相应的MDC对象和RpcContext的attachments进行转换
	 * 消费端：MDC=>RpcContext
	 * 生产者端：RpcContext=> MDC
	 */
	private void doBeforeInvoke(RpcContext cxt) {
		try {
			if (cxt.isConsumerSide()) {
				// Copying MDC forwards every logging key of the current thread; for example, a
				// callid already in MDC reaches the provider as an attachment.
				Map<String, String> context = MDC.getCopyOfContextMap();
				if (!(context == null || context.isEmpty())) {
					if (logger.isDebugEnabled()) {
						logger.debug("put MDC info to RpcContext ,data is " + context);
					}
					for (Entry<String, String> item : context.entrySet()) {
						cxt.setAttachment(item.getKey(), item.getValue());
					}
				}
				
				// 当前线程内部的调用摘要信息
				Iterator<Entry<String, String>> invocationSummrys = InvocationInfoProxy.getSummry();
				while (invocationSummrys.hasNext()) {
					Entry<String, String> invocationSummry = invocationSummrys.next();
					if ("token".equals(invocationSummry.getKey())) {
						cxt.setAttachment(IUAP_TOKEN, invocationSummry.getValue());
					} else {
						cxt.setAttachment(invocationSummry.getKey(), invocationSummry.getValue());
					}
				}
			} else {
				Map<String, String> context = cxt.getAttachments();
				if (!(context == null || context.isEmpty())) {
					if (logger.isDebugEnabled()) {
						logger.debug("debug RpcContext info in MDC ,data is " + context);
					}
					for (Entry<String, String> item : context.entrySet()) {
						String key = item.getKey();
						String value = item.getValue();
						MDC.put(key, value);
						// Each attachment goes into MDC first. Known keys then go to their typed
						// setter on InvocationInfoProxy, and any other key is kept as a generic
						// parameter.
						if (StringUtils.isEquals(key, "sysid")) {
							InvocationInfoProxy.setSysid(value);
						} else if (StringUtils.isEquals(key, IUAP_TOKEN)) {
							InvocationInfoProxy.setToken(value);
						} else if (StringUtils.isEquals(key, "tenantid")) {
							InvocationInfoProxy.setTenantid(value);
						} else if (StringUtils.isEquals(key, "userid")) {
							InvocationInfoProxy.setUserid(value);
						} else if (StringUtils.isEquals(key, "callid")) {
							InvocationInfoProxy.setCallid(value);
						} else if (StringUtils.isEquals(key, "locale")) {
							InvocationInfoProxy.setLocale(value);
						} else if (StringUtils.isEquals(key, "logints")) {
							InvocationInfoProxy.setLogints(value);
						} else {
							InvocationInfoProxy.setParameter(key, value);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.warn("Exception in LogContextFilter, rpc url is " + cxt.getUrl(), e);
		}
		
	}
	

	private void doAfterInvoke(RpcContext cxt) {
		try {
			if (cxt.isProviderSide()) {
				//清除InvocationInfoProxy里面的信息
				InvocationInfoProxy.reset();
				// This copy must be taken before MDC.clear so that its keys can be used to remove
				// the matching attachments.
				Map<String, String> context = MDC.getCopyOfContextMap();
				if (!(context == null || context.isEmpty())) {
					if (logger.isDebugEnabled()) {
						logger.debug("put MDC info to RpcContext ,data is " + context);
					}
					for (Entry<String, String> item : context.entrySet()) {
						cxt.removeAttachment(item.getKey());
					}
				}
				MDC.clear();
				
				if (logger.isDebugEnabled()) {
					logger.debug("clear MDC info success ! ");
				}
			}
		} catch (Exception e) {
			logger.warn("Exception in LogContextFilter when clear info of RpcContext and MDC. rpc url is "+ cxt.getUrl(), e);
		}
		
		
	}
}
