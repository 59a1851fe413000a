/*
 * Tests the translator by driving it as the engine would, with doubles for the delegate translator
 * and the engine's contexts. The delegate's one shared execution returns no rows, so the helper
 * reads each execution to its end. The tests then check four things: the next execute is refused
 * once, the command's close listener and a message-bus change each clear that state, and cancel
 * and close reach the delegate and stop the listening. The call counts add up across every
 * execution made in a test, because they all share that one delegate execution.
 */
package com.ca.chorus.experiement;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.teiid.CommandContext;
import org.teiid.CommandListener;
import org.teiid.translator.DataNotAvailableException;
import org.teiid.translator.ExecutionContext;
import org.teiid.translator.ExecutionFactory;
import org.teiid.translator.ResultSetExecution;

/**
 * Drives the translator as the engine does, with the delegate translator and the engine's contexts
 * as doubles, and checks the end-of-result flag and the listening of its executions.
 */
public class ContinuousExecutionHandlingDelegateExecutionFactoryTest {

    /**
     * JUnit 4 makes a new instance for each test method, so every test gets its own bus and
     * factory with no state left over.
     */
    private final MessageBus messageBus = new MessageBus();
    private final ContinuousExecutionHandlingDelegateExecutionFactory<Object, Object> factory =
        new ContinuousExecutionHandlingDelegateExecutionFactory<>(messageBus);
    private final ResultSetExecution delegateExecution = mock(ResultSetExecution.class);
    private final ExecutionContext executionContext = mock(ExecutionContext.class);
    private final CommandContext commandContext = mock(CommandContext.class);

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        ExecutionFactory<Object, Object> delegate = mock(ExecutionFactory.class);
        // The matchers accept any arguments, so every execution the factory creates wraps this
        // same mock.
        when(delegate.createExecution(any(), any(), any(), any())).thenReturn(delegateExecution);
        factory.setDelegate(delegate);
        // The delegate has no rows, so each read reaches the end at once.
        when(delegateExecution.next()).thenReturn(null);
        // Every execution in a test sees the same request and part ids, so the state left by one
        // read applies to the next execution.
        when(executionContext.getRequestId()).thenReturn("7");
        when(executionContext.getPartIdentifier()).thenReturn("2");
        // The factory registers its command listener on this context, as the second test verifies.
        when(executionContext.getCommandContext()).thenReturn(commandContext);
    }

    private ResultSetExecution execution() throws Exception {
        return factory.createResultSetExecution(null, executionContext, null, null);
    }

    /**
     * Runs execute, then a next that returns null for end of data, then close, which leaves the
     * part marked as read to its end.
     */
    private void readToEnd() throws Exception {
        ResultSetExecution execution = execution();
        execution.execute();
        execution.next();
        execution.close();
    }

    @Test
    public void nextExecuteOfThePartIsRefusedOnceAfterTheEnd() throws Exception {
        readToEnd();
        ResultSetExecution next = execution();

        // The first execute throws the shared NO_POLLING instance. The second one goes through, so
        // with the readToEnd call the delegate sees two executes.
        assertSame(DataNotAvailableException.NO_POLLING, assertThrows(DataNotAvailableException.class, next::execute));
        next.execute();
        verify(delegateExecution, times(2)).execute();
    }

    @Test
    public void closingTheCommandDropsTheFlagOfItsPart() throws Exception {
        readToEnd();
        ArgumentCaptor<CommandListener> listener = ArgumentCaptor.forClass(CommandListener.class);
        // A verify with no count expects exactly one addListener call, made during readToEnd.
        verify(commandContext).addListener(listener.capture());
        listener.getValue().commandClosed(commandContext);

        execution().execute();
        verify(delegateExecution, times(2)).execute();
    }

    @Test
    public void changeWhileNoExecutionIsOpenLetsTheNextExecuteRun() throws Exception {
        readToEnd();
        // The change comes after close, while no execution is open.
        messageBus.change();

        execution().execute();
        verify(delegateExecution, times(2)).execute();
    }

    @Test
    public void cancelAndCloseReachTheDelegateAndStopListening() throws Exception {
        ResultSetExecution execution = execution();
        // While the execution is open, a change signals the engine through dataAvailable.
        messageBus.change();
        verify(executionContext).dataAvailable();

        execution.cancel();
        execution.close();
        messageBus.change();
        verify(delegateExecution).cancel();
        verify(delegateExecution).close();
        // This verify defaults to one call and counts the call from before close, so any call made
        // by the change after close would fail it.
        verify(executionContext).dataAvailable();
    }
}
