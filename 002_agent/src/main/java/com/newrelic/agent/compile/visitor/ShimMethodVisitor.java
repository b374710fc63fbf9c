/*
 * Changes the owner of method calls inside a visited method, so that calls the current shim
 * overrides go to the shim class instead of their original owner.
 */
package com.newrelic.agent.compile.visitor;

import com.newrelic.agent.compile.InstrumentationContext;
import com.newrelic.agent.compile.Log;
import com.newrelic.agent.compile.Shim;

import java.text.MessageFormat;

import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class ShimMethodVisitor extends MethodAdapter {
    private final Log log;
    private final InstrumentationContext context;

    public ShimMethodVisitor(MethodVisitor mv, InstrumentationContext context, Log log) {
        super(mv);
        this.log = log;
        this.context = context;
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc) {
        // Only virtual, special and static calls are checked; interface calls and other opcodes
        // pass through unchanged.
        if (opcode == Opcodes.INVOKEVIRTUAL || opcode == Opcodes.INVOKESPECIAL || opcode == Opcodes.INVOKESTATIC) {
            useShimOverrides(opcode, owner, name, desc);
        } else {
            super.visitMethodInsn(opcode, owner, name, desc);
        }
    }

    /**
     * If we are calling a method on the shim override the shim instead but retain the return
     * and argument signature for the method check.
     */
    private void useShimOverrides(int opcode, String owner, String name, String desc) {
        Shim shim = context.getShim();
        // A null shim means none was made for this class, so the call keeps its owner.
        if (shim != null && shim.overrides(owner, name, desc)) {
            log.info(MessageFormat.format("[{0}] rerouting {1}.{2} call through shim: {3}",
                    context.getClassName().replaceAll("/", "."),
                    owner,
                    name,
                    shim.getClassName()));
            context.markModified();
            // Only the owner changes; the opcode, name and descriptor stay as they were, so the
            // call still matches the method's arguments and return type.
            super.visitMethodInsn(opcode, shim.getClassName(), name, desc);
        } else {
            super.visitMethodInsn(opcode, owner, name, desc);
        }
    }
}
