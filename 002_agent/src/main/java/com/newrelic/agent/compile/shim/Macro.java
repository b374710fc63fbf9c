/*
 * Appends a reusable instruction sequence to a method being assembled.
 */
package com.newrelic.agent.compile.shim;

public interface Macro {
    public void assemble(Assembler.MethodAssembler asm);
}
