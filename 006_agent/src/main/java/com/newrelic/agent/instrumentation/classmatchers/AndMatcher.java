/*
 * Combines several class matchers with a logical AND. A class matches only when every wrapped
 * matcher accepts it, whether it is checked from bytecode or as a loaded Class. It counts as a
 * non-match as soon as any wrapped matcher reports one.
 */
package com.newrelic.agent.instrumentation.classmatchers;

import com.newrelic.org.objectweb.asm.ClassReader;

import java.util.Arrays;
import java.util.Collection;

public class AndMatcher extends ClassMatcher {
	private final Collection<ClassMatcher> matchers;

	public AndMatcher(ClassMatcher... matchers) {
		this.matchers = Arrays.asList(matchers);
	}

	/**
	 * Stops at the first matcher that rejects the class; with no matchers the result is true.
	 */
	public boolean isMatch(ClassLoader loader, String className, ClassReader cr) {
		for (ClassMatcher matcher : this.matchers) {
			if (!matcher.isMatch(loader, className, cr)) {
				return false;
			}
		}
		return true;
	}

	public boolean isMatch(Class pClass) {
		for (ClassMatcher matcher : this.matchers) {
			if (!matcher.isMatch(pClass)) {
				return false;
			}
		}
		return true;
	}

	public boolean isNotMatch(ClassLoader loader, String className,
			ClassReader cr) {
		for (ClassMatcher matcher : this.matchers) {
			if (matcher.isNotMatch(loader, className, cr)) {
				return true;
			}
		}
		return false;
	}
}
