// Stand-in for the IDE host's base of search executors (extensions of a search's extension point).
package com.intellij.openapi.application;

import com.intellij.util.Processor;

public abstract class QueryExecutorBase<Result, Parameters> {
    private final boolean requireReadAction;

    protected QueryExecutorBase(boolean requireReadAction) {
        this.requireReadAction = requireReadAction;
    }

    public abstract void processQuery(Parameters queryParameters, Processor<? super Result> consumer);

    /** Runs {@link #processQuery}, in a read action when asked to; false when the consumer stopped it. */
    public boolean execute(Parameters queryParameters, Processor<? super Result> consumer) {
        boolean[] go = {true};
        Processor<Result> stopping = result -> go[0] = consumer.process(result);
        if (requireReadAction) ApplicationManager.getApplication().runReadAction((Runnable) () -> processQuery(queryParameters, stopping));
        else processQuery(queryParameters, stopping);
        return go[0];
    }
}
