// Stand-in for the maker's performance monitor's method tracer: keeps the stack of entered methods.
package com.iflytek.mobileapm.agent.tracing;

import java.util.ArrayDeque;

public class MethodTraceMachine {
    private static final ThreadLocal<ArrayDeque<String>> STACK = new ThreadLocal<ArrayDeque<String>>() {
        @Override
        protected ArrayDeque<String> initialValue() {
            return new ArrayDeque<>();
        }
    };

    public static void enterMethod(String name) {
        STACK.get().push(name);
    }

    public static void exitMethod() {
        STACK.get().poll();
    }
}
