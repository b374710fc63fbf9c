/*
 * Rewrites a visited class so that it extends a generated abstract shim placed between it and its
 * original superclass. The shim's bytes and method list are stored in the instrumentation context.
 * The header visit decides whether a shim applies, builds it with Assembler and puts the shim's
 * name in place of the superclass. Each method of the visited class then passes through
 * ShimMethodVisitor, which reads the shim back from the context to reroute calls. ASM visits the
 * header before any method, so the shim is stored before any call is examined.
 */
package com.newrelic.agent.compile.visitor;

import com.newrelic.agent.compile.ClassMethod;
import com.newrelic.agent.compile.InstrumentationContext;
import com.newrelic.agent.compile.Log;
import com.newrelic.agent.compile.Shim;
import com.newrelic.agent.compile.shim.Assembler;
import com.newrelic.agent.compile.shim.Macro;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

public final class ShimClassVisitor extends ClassAdapter {
    private static final String BOOTSTRAP_CLASS_NAME = "com/newrelic/agent/android/instrumentation/Bootstrap";
    private static final String NR_PACKAGE_PREFIX = "com/newrelic/";
    private static final String APP_STATE_MONITOR_CLASS_NAME = "com/newrelic/agent/android/background/ApplicationStateMonitor";
    private final Log log;
    private final InstrumentationContext context;

    public ShimClassVisitor(ClassVisitor cv, InstrumentationContext context, Log log) {
        super(cv);
        this.context = context;
        this.log = log;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // No shim is made when the class is itself a shim, already extends one, or extends a class
        // under the com/newrelic/ package; only the second case is logged.
        if (Shim.isShimClass(name) || Shim.isShimClass(superName) || superName.startsWith(NR_PACKAGE_PREFIX)) {
            if (Shim.isShimClass(superName)) {
                log.warning(MessageFormat.format("[{0}] skipping shim generation for previously instrumented class", context.getFriendlyClassName()));
            }
        } else {
            try {
                // A null result means the context has no shim for this class and superclass, so
                // the class passes on unchanged.
                Class<?> parentClass = this.context.getShimSuperClass(name, superName);

                if (parentClass != null) {
                    Class<?> androidApplicationClass = context.getAndroidAppClass();
                    if (androidApplicationClass == null) {
                        log.error(MessageFormat.format("[{0}] could not load android.app.Application: unable to generate shim class", context.getFriendlyClassName()));
                        // The class passes on with its original superclass, and the early return
                        // keeps the header from being visited twice.
                        super.visit(version, access, name, signature, superName, interfaces);
                        return;
                    }

                    Shim shim;

                    // Subclasses of android.app.Application get the Application shim; every other
                    // class the context accepts gets the shim with onStart and onStop.
                    if (androidApplicationClass.isAssignableFrom(parentClass)) {
                        shim = assembleApplicationShim(name, superName, parentClass);
                    } else {
                        shim = assembleActivityShim(name, superName, parentClass);
                    }

                    log.info(MessageFormat.format("[{0}] generating shim: {1}",
                            context.getFriendlyClassName(),
                            shim.getFriendlyClassName()));

                    context.setShim(shim);
                    // From here the visited class extends the shim, and the shim extends the
                    // original superclass, so inherited behaviour is kept.
                    superName = shim.getClassName();
                    context.markModified();
                }
            } catch (Throwable e) {
                log.warning(e.getMessage(), e);
            }
        }

        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public void visitEnd() {
        super.visitEnd();
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // Each method body is wrapped so that its calls can be rerouted to the shim stored in
        // visit.
        return new ShimMethodVisitor(super.visitMethod(access, name, desc, signature, exceptions), context, log);
    }

    private Shim assembleApplicationShim(String name, String superName, Class<?> superClass) {
        String shimClassName = Shim.getShimClassName(name);
        Assembler asm = new Assembler();
        // The first end() closes onCreate and returns the Assembler; the second closes the class,
        // adds the default constructor and yields the bytes. The generated onCreate calls
        // super.onCreate() and then Bootstrap.go(this), passing the instance as a Context.
        byte[] classData = asm.abstractClass(shimClassName).
                thatExtends(superName).
                method("onCreate").
                aload(0).
                invokesuper().
                aload(0).
                invokestatic(BOOTSTRAP_CLASS_NAME, "go", Type.VOID_TYPE, Type.getObjectType("android/content/Context")).
                ret().
                end().
                end();

        // The method list is read after the class is finished, so it holds onCreate and the added
        // constructor, each owned by the original superclass.
        return new Shim(shimClassName, superName, classData, overrides(superName, asm.getMethodDecls()));
    }

    private Shim assembleActivityShim(String name, String superName, Class<?> superClass) {
        String shimClassName = Shim.getShimClassName(name);
        Assembler asm = new Assembler();
        // Builds protected onStart and onStop; each calls the superclass version first, then
        // reports to ApplicationStateMonitor through a macro.
        byte[] classData = asm.abstractClass(shimClassName).
                thatExtends(superName).
                protectedMethod("onStart").
                aload(0).
                invokesuper().
                macro(new StartActivityMacro()).
                ret().
                end().
                protectedMethod("onStop").
                aload(0).
                invokesuper().
                macro(new StopActivityMacro()).
                ret().
                end().
                end();

        return new Shim(shimClassName, superName, classData, overrides(superName, asm.getMethodDecls()));
    }

    private Shim assembleServiceShim(String name, String superName, Class<?> superClass) {
        String shimClassName = Shim.getShimClassName(name);
        Assembler asm = new Assembler();
        byte[] classData = asm.abstractClass(shimClassName).
                thatExtends(superName).
                method("onCreate").
                aload(0).
                invokesuper().
                macro(new StartActivityMacro()).
                ret().
                end().
                method("onDestroy").
                aload(0).
                invokesuper().
                macro(new StopActivityMacro()).
                ret().
                end().
                end();

        return new Shim(shimClassName, superName, classData, overrides(superName, asm.getMethodDecls()));
    }

    // Because shims subclass their overridden class, every public method in the overridden class
    // will be available via the shim by inheritance. This returns a new list of ClassMethods
    // which have their className set to the Shim's super class in order to facilitate this.
    private static List<ClassMethod> overrides(String className, List<ClassMethod> methods) {
        ArrayList<ClassMethod> result = new ArrayList<ClassMethod>();
        for (ClassMethod method : methods) {
            // For superName android/app/Activity and the declarations onStart ()V, onStop ()V and
            // <init> ()V, the result holds the same three names and descriptors, owned by
            // android/app/Activity.
            result.add(new ClassMethod(className, method.getMethodName(), method.getMethodDesc()));
        }
        return result;
    }

    private static final class StartActivityMacro implements Macro {
        @Override
        public void assemble(Assembler.MethodAssembler asm) {
            // getInstance leaves the monitor on the stack, and the void, no-argument call uses it
            // as the receiver, so the stack is empty again before the return that the caller
            // emits.
            asm.invokestatic(APP_STATE_MONITOR_CLASS_NAME, "getInstance", Type.getObjectType(APP_STATE_MONITOR_CLASS_NAME));
            asm.invokevirtual(APP_STATE_MONITOR_CLASS_NAME, "activityStarted");
        }
    }

    private static final class StopActivityMacro implements Macro {
        @Override
        public void assemble(Assembler.MethodAssembler asm) {
            asm.invokestatic(APP_STATE_MONITOR_CLASS_NAME, "getInstance", Type.getObjectType(APP_STATE_MONITOR_CLASS_NAME));
            // Uses the stack the same way as the start macro but reports a stop.
            asm.invokevirtual(APP_STATE_MONITOR_CLASS_NAME, "activityStopped");
        }
    }
}
