/*
 * Nested fixture classes whose bytecode the discovery tests read. Caller.handle calls the Service
 * interface, a local method, a JDK method and a generated class, and ServiceImpl.run calls helper,
 * giving a small graph with an interface, leaf methods and calls outside the packages.
 */
package com.newrelic.agent.graph;

/**
 * Classes that the discovery tests read, load and retransform.
 */
class Fixtures {
    interface Service {
        void run();
    }

    static class ServiceImpl implements Service {
        public void run() {
            helper();
        }

        void helper() {
        }
    }

    static class Caller {
        /**
         * parseInt makes START a non-constant, so Caller gets a static initializer that the
         * visitor has to skip.
         */
        static final int START = Integer.parseInt("1");
        private final Service service = new ServiceImpl();

        void handle() {
            service.run();
            tidy();
            String.valueOf(START);
            // The $$ in the class name marks it as generated, and the graph leaves it out.
            new Enhanced$$Generated().call();
        }

        void tidy() {
        }

        String getName() {
            return "caller";
        }

        public static void main(String[] args) {
            new Caller().handle();
        }

        static class Enhanced$$Generated {
            void call() {
            }
        }
    }
}
