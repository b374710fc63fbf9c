/*
 * Package-private contract with one void method receiving six strings naming verifier and
 * task-annotation details.
 */
package com.newrelic.agent.instrumentation.compatibility;

interface CompatibilitySiteGenerator {
    /**
     * Returns nothing, so any implementation's result must come from side effects.
     */
    void generate(String verifierVersionNumber, String testedVersionSpecificationString, String verifierPackage,
            String verifierClassName, String verificationMethodName, String taskAnnotationClass);
}
