package com.facebook.model;

import org.json.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stand-in for the Facebook SDK's typed view of a JSON object: each getter getXyz of the
 * interface reads the JSON field "xyz".
 */
public interface GraphObject {

	final class Factory {
		public static <T extends GraphObject> T create(final JSONObject json, Class<T> graphObjectClass) {
			return graphObjectClass.cast(Proxy.newProxyInstance(graphObjectClass.getClassLoader(),
					new Class<?>[] {graphObjectClass}, new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
					if (method.getDeclaringClass() == Object.class) {
						return method.invoke(json, args);
					}
					return json.opt(method.getName().substring(3).toLowerCase());
				}
			}));
		}
	}
}
