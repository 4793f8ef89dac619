// Stand-in for the host platform: calls another application's service, a static method of kd.occ.<module>.service.<service>.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {

	public static Object invokeBizService(String appId, String module, String service, String method, Object... args) {
		try {
			for (Method m : Class.forName("kd.occ." + module + ".service." + service).getMethods()) {
				if (m.getName().equals(method) && m.getParameterCount() == args.length) {
					return m.invoke(null, args);
				}
			}
		} catch (ClassNotFoundException | IllegalAccessException e) {
			throw new IllegalArgumentException("No service " + module + "/" + service, e);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
		}
		throw new IllegalArgumentException("No service method " + module + "/" + service + "." + method);
	}
}
