// Stand-in for the IDE host's common processors.
package com.intellij.util;

public final class CommonProcessors {
    /** Keeps the first value and stops. */
    public static class FindFirstProcessor<T> implements Processor<T> {
        private T foundValue;

        public T getFoundValue() {
            return foundValue;
        }

        @Override
        public boolean process(T t) {
            foundValue = t;
            return false;
        }
    }
}
