// Stand-in for the Kotlin runtime's null checks (obfuscated name): each throws when its value is
// null.
package kotlin.i0.d;

import kotlin.UninitializedPropertyAccessException;

public final class k {
	private k() {
	}

	public static void c(Object value) {
		if (value == null) {
			throw new NullPointerException();
		}
	}

	public static void d(Object value, String expression) {
		if (value == null) {
			throw new NullPointerException(expression + " must not be null");
		}
	}

	public static void e(Object value, String paramName) {
		if (value == null) {
			// Element 0 is this method; element 1 is the method whose parameter was null.
			StackTraceElement caller = new Throwable().getStackTrace()[1];
			throw new NullPointerException("Parameter specified as non-null is null: method "
					+ caller.getClassName() + "." + caller.getMethodName()
					+ ", parameter " + paramName);
		}
	}

	public static void p(String propertyName) {
		throw new UninitializedPropertyAccessException(
				"lateinit property " + propertyName + " has not been initialized");
	}
}
