/*
 * Wraps another method matcher so that only instance methods can match: a method whose access
 * flags include ACC_STATIC is rejected, and any other method goes with all its details to the
 * wrapped matcher.
 */
package com.newrelic.agent.instrumentation.methodmatchers;

import com.newrelic.org.objectweb.asm.Opcodes;

public class StaticMethodExcluder implements MethodMatcher {
	private final MethodMatcher methodMatcher;

	public StaticMethodExcluder(MethodMatcher methodMatcher) {
		this.methodMatcher = methodMatcher;
	}

	public boolean matches(int access, String name, String desc,
			String signature, String[] exceptions) {
		// Static methods are rejected before the wrapped matcher is consulted.
		return (access & Opcodes.ACC_STATIC) == 0
				&& this.methodMatcher.matches(access, name, desc, signature,
						exceptions);
	}
}
