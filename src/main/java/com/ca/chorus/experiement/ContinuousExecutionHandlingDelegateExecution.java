package com.ca.chorus.experiement;

import com.google.common.eventbus.Subscribe;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.teiid.translator.DataNotAvailableException;
import org.teiid.translator.ExecutionContext;
import org.teiid.translator.ResultSetExecution;
import org.teiid.translator.TranslatorException;

/**
 * Wraps another execution. The end-of-result flag is shared by every execution created for the
 * same request part, so one execution reaching the end affects the next.
 */
public class ContinuousExecutionHandlingDelegateExecution<F, C> implements ResultSetExecution {

    private final ResultSetExecution resultSetExecution;
    private final ExecutionContext executionContext;
    private final AtomicBoolean endOfResultReached;
    private final MessageBus messageBus;

    public ContinuousExecutionHandlingDelegateExecution(MessageBus messageBus,
                                                        ExecutionContext executionContext,
                                                        AtomicBoolean endOfResultReached,
                                                        ResultSetExecution resultSetExecution) {
        this.messageBus = messageBus;
        this.executionContext = executionContext;
        this.endOfResultReached = endOfResultReached;
        this.resultSetExecution = resultSetExecution;
        // Stays registered until close, which the engine also calls after cancel, so every data
        // change wakes this execution.
        messageBus.register(this);
    }


    @Override
    public void close() {
        resultSetExecution.close();
        cleanUp();
    }

    private void cleanUp() {
        messageBus.unregister(this);
    }

    @Override
    public void cancel() throws TranslatorException {
        resultSetExecution.cancel();
    }

    @Override
    public void execute() throws TranslatorException {
        // Clears the flag while reading it, so only the first execute after the end is refused and
        // a later one runs again.
        if (endOfResultReached.compareAndSet(true, false)) {
            /*
             * If the end of the result has been reached it means
             * we aren't allowed to do polling for this command
             * as the command is finished.
             */
            throw DataNotAvailableException.NO_POLLING;
        }
        resultSetExecution.execute();
    }

    @Override
    public List<?> next() throws TranslatorException, DataNotAvailableException {
        List<?> next = resultSetExecution.next();
        if (next == null) {
            /*
             * If the result from the next is null now we know
             * the end of the result has been reached.
             */
            endOfResultReached.set(true);
        }
        return next;
    }

    @Subscribe
    public void onDataChange(DataSetChangedEvent dataSetChangedEvent) {
        // Tells the engine that new data exists so the continuous query can run again.
        executionContext.dataAvailable();
    }
}
