/*
 * Value object over three strings whose equals and hashCode cover all of them, so it can key hash
 * maps and sets.
 */
package com.newrelic.agent.tracers;

/**
 * The class (in source form, with dots), name and descriptor of a traced method. Equal for the same three.
 */
public class ClassMethodSignature {
    /**
     * Dotted form, while the descriptor in methodDesc uses slashes, as in
     * (ILjava/util/Collection;Z)V.
     */
    private final String className;
    private final String methodName;
    private final String methodDesc;

    public ClassMethodSignature(String className, String methodName, String methodDesc) {
        this.className = className;
        this.methodName = methodName;
        this.methodDesc = methodDesc;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodDesc() {
        return methodDesc;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ClassMethodSignature)) {
            return false;
        }
        ClassMethodSignature that = (ClassMethodSignature) o;
        return className.equals(that.className) && methodName.equals(that.methodName)
                && methodDesc.equals(that.methodDesc);
    }

    @Override
    public int hashCode() {
        // Mixes the three hashes in the same order that equals compares them, so equal signatures
        // always hash alike.
        return (31 * className.hashCode() + methodName.hashCode()) * 31 + methodDesc.hashCode();
    }
}
