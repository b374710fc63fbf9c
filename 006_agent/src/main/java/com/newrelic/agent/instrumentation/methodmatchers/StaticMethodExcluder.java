package com.newrelic.agent.instrumentation.methodmatchers;

public class StaticMethodExcluder implements MethodMatcher {
	private final MethodMatcher methodMatcher;

	public StaticMethodExcluder(MethodMatcher methodMatcher) {
		this.methodMatcher = methodMatcher;
	}

	public boolean matches(int access, String name, String desc,
			String signature, String[] exceptions) {
		// 0x8 is the ACC_STATIC access flag, so static methods are rejected before the wrapped
		// matcher is consulted.
		return (access & 0x8) == 0
				&& this.methodMatcher.matches(access, name, desc, signature,
						exceptions);
	}
}
