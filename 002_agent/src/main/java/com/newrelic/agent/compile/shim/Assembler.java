/*
 * Builds the bytes of one class through a fluent chain on an ASM ClassWriter that works out stack
 * frames and stack sizes itself. Class-level calls set the name, the access flags and the
 * superclass. The first method call, or end(), writes the class header once using the values
 * current at that moment, so those calls must come first. Each method opens a MethodAssembler,
 * which writes instructions into the same writer and hands control back to the Assembler from its
 * own end(). The outer end() adds a no-argument constructor when none was declared, then returns
 * the finished bytes.
 */
package com.newrelic.agent.compile.shim;

import com.newrelic.agent.compile.ClassMethod;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class Assembler {
    private final ClassWriter cw;

    private String className;
    private String superName = "java/lang/Object";
    /**
     * Access flags are OR-ed in, so calling both abstractClass and finalClass on one instance
     * keeps the flags of both.
     */
    private int flags = 0;
    /**
     * Set once the class header is written; any later change to the name, flags or superclass does
     * not reach the header.
     */
    private boolean committed = false;
    /**
     * Each declared method with its owner and descriptor, in declaration order, including a
     * constructor that end() adds.
     */
    private ArrayList<ClassMethod> methodDecls = new ArrayList<ClassMethod>();

    public Assembler() {
        this.cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
    }

    public Assembler abstractClass(String name) {
        className = name;
        flags = flags | Opcodes.ACC_PUBLIC;
        flags = flags | Opcodes.ACC_ABSTRACT;
        // ACC_SUPER is added only here, not in finalClass.
        flags = flags | Opcodes.ACC_SUPER;
        return this;
    }

    public Assembler finalClass(String name) {
        className = name;
        flags = flags | Opcodes.ACC_PUBLIC;
        flags = flags | Opcodes.ACC_FINAL;
        return this;
    }

    public Assembler thatExtends(String superName) {
        this.superName = superName;
        return this;
    }

    /**
     * Emits this.<init>() on the superclass current at this call, so thatExtends must come first;
     * the constructor is recorded among the declarations like any other method.
     */
    public Assembler defaultCtor() {
        return ctor().
                aload(0).
                invokespecial(superName, "<init>", Type.VOID_TYPE).
                ret().
                end();
    }

    public MethodAssembler ctor() {
        return method("<init>", Type.VOID_TYPE);
    }

    public MethodAssembler method(String name) {
        return method(name, Type.VOID_TYPE);
    }

    public MethodAssembler method(String name, Type returnType, Type... argTypes) {
        commitClass();
        // The descriptor is built from the given types; a void return with no arguments gives ()V.
        this.methodDecls.add(new ClassMethod(className, name, Type.getMethodDescriptor(returnType, argTypes)));
        return newMethodAssembler(Opcodes.ACC_PUBLIC, name, Type.getMethodDescriptor(returnType, argTypes));
    }

    public MethodAssembler protectedMethod(String name) {
        return protectedMethod(name, Type.VOID_TYPE);
    }

    public MethodAssembler protectedMethod(String name, Type returnType, Type... argTypes) {
        commitClass();
        this.methodDecls.add(new ClassMethod(className, name, Type.getMethodDescriptor(returnType, argTypes)));
        return newMethodAssembler(Opcodes.ACC_PROTECTED, name, Type.getMethodDescriptor(returnType, argTypes));
    }

    public byte[] end() {
        commitClass();

        boolean hasConstructor = false;
        // Only the method name is checked, so a declared constructor of any signature stops the
        // default one from being added.
        for (ClassMethod methodDecl : methodDecls) {
            if (methodDecl.getMethodName().equals("<init>")) {
                hasConstructor = true;
                break;
            }
        }

        if (!hasConstructor) {
            defaultCtor();
        }

        cw.visitEnd();
        return cw.toByteArray();
    }

    public List<ClassMethod> getMethodDecls() {
        return methodDecls;
    }

    protected MethodAssembler newMethodAssembler(int access, String name, String desc) {
        return new MethodAssembler(access, name, desc);
    }

    private void commitClass() {
        if (!this.committed) {
            // Class file version 1.5, with no generic signature and no interfaces.
            cw.visit(Opcodes.V1_5, flags, className, null, superName, null);
            this.committed = true;
        }
    }

    public class MethodAssembler {
        private final MethodVisitor mv;
        private final String methodName;

        public MethodAssembler(int access, String name, String signature) {
            this.methodName = name;
            // Opens the method in the outer writer and starts its code, so instructions can follow
            // at once; methods are written in the order their assemblers are created.
            this.mv = cw.visitMethod(access, name, signature, null, null);
            mv.visitCode();
        }

        public MethodAssembler aload(int index) {
            mv.visitVarInsn(Opcodes.ALOAD, index);
            return this;
        }

        public MethodAssembler macro(Macro macro) {
            macro.assemble(this);
            return this;
        }

        public MethodAssembler invokesuper() {
            return invokesuper(Type.VOID_TYPE);
        }

        /**
         * Calls the superclass method with the same name as the method being built, using the
         * descriptor from the given types; for onStart with no types this is INVOKESPECIAL
         * superName.onStart ()V.
         */
        public MethodAssembler invokesuper(Type returnType, Type... argTypes) {
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL,
                    superName,
                    this.methodName,
                    Type.getMethodDescriptor(returnType, argTypes));
            return this;
        }

        public MethodAssembler invokespecial(String className, String methodName, Type returnType, Type... argTypes) {
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL,
                    className,
                    methodName,
                    Type.getMethodDescriptor(returnType, argTypes));
            return this;
        }

        public MethodAssembler invokespecial(String className, String methodName) {
            return invokespecial(className, methodName, Type.VOID_TYPE);
        }

        public MethodAssembler invokestatic(String className, String methodName, Type returnType, Type... argTypes) {
            mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                    className,
                    methodName,
                    Type.getMethodDescriptor(returnType, argTypes));
            return this;
        }

        public MethodAssembler invokestatic(String className, String methodName) {
            return invokestatic(className, methodName, Type.VOID_TYPE);
        }

        public MethodAssembler invokevirtual(String className, String methodName, Type returnType, Type... argTypes) {
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                    className,
                    methodName,
                    Type.getMethodDescriptor(returnType, argTypes));
            return this;
        }

        public MethodAssembler invokevirtual(String className, String methodName) {
            return invokevirtual(className, methodName, Type.VOID_TYPE);
        }

        /**
         * Emits a plain void return only.
         */
        public MethodAssembler ret() {
            mv.visitInsn(Opcodes.RETURN);
            return this;
        }

        public Assembler end() {
            // The zero sizes are placeholders; the writer recomputes them because of COMPUTE_MAXS.
            mv.visitMaxs(0, 0);
            mv.visitEnd();
            return Assembler.this;
        }
    }
}
