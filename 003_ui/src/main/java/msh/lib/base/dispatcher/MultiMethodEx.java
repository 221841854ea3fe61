package msh.lib.base.dispatcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls, among the one-argument methods of a class that share a name, the one whose parameter type is nearest
 * to the argument's runtime class
 *
 */
public class MultiMethodEx {

	private final List<Method> methods = new ArrayList<>();

	private MultiMethodEx(final Class<?> type, final String methodName) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.getName().equals(methodName) && method.getParameterCount() == 1) {
					method.setAccessible(true);
					methods.add(method);
				}
			}
		}
	}

	/**
	 * Gets the methods of the given name declared by a class or its superclasses
	 */
	public static MultiMethodEx getMultiMethod(final Class<?> type, final String methodName) {
		return new MultiMethodEx(type, methodName);
	}

	/**
	 * Calls the most specific method that takes the argument; nothing is called when none takes it
	 *
	 * @throws Exception the exception thrown by the method
	 */
	public void invoke(final Object target, final Object arg) throws Exception {
		Method best = null;
		for (Method method : methods) {
			Class<?> param = method.getParameterTypes()[0];
			if (param.isInstance(arg) && (best == null || best.getParameterTypes()[0].isAssignableFrom(param))) {
				best = method;
			}
		}
		if (best == null) {
			return;
		}
		try {
			best.invoke(target, arg);
		} catch (InvocationTargetException ex) {
			throw ex.getCause() instanceof Exception cause ? cause : ex;
		}
	}
}
