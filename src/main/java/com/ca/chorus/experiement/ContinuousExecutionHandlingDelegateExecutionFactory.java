package com.ca.chorus.experiement;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.teiid.CommandContext;
import org.teiid.CommandListener;
import org.teiid.language.QueryExpression;
import org.teiid.metadata.RuntimeMetadata;
import org.teiid.translator.BaseDelegatingExecutionFactory;
import org.teiid.translator.ExecutionContext;
import org.teiid.translator.ResultSetExecution;
import org.teiid.translator.TranslatorException;

/**
 * A delegating teiid translator that wraps each result set execution so that a continuous query
 * is woken up when the data set changes and stops polling once the end of the result has been reached.
 *
 * @param <F> the connection factory type
 * @param <C> the connection type
 */
public class ContinuousExecutionHandlingDelegateExecutionFactory<F, C> extends BaseDelegatingExecutionFactory<F, C> {

    private final MessageBus messageBus;

    /**
     * Holds one flag per request part, created as false on first lookup. No size or time eviction
     * is set, so an entry is removed only when its command closes.
     */
    LoadingCache<String, AtomicBoolean> endOfResultReachedMapCache =
        CacheBuilder.newBuilder()
            .build(
                new CacheLoader<String, AtomicBoolean>() {
                    @Override
                    public AtomicBoolean load(String key) throws Exception {
                        System.out.println("creating atomic boolean for " + key);
                        return new AtomicBoolean(false);
                    }
                });

    public ContinuousExecutionHandlingDelegateExecutionFactory(MessageBus messageBus) {
        this.messageBus = messageBus;
        messageBus.register(this);
    }

    /**
     * The engine closes an execution before it creates the next one of the same part, so a change
     * can come while no execution listens. Clearing every flag lets that next execute run.
     */
    @Subscribe
    public void onDataChange(DataSetChangedEvent dataSetChangedEvent) {
        endOfResultReachedMapCache.asMap().values().forEach(endOfResultReached -> endOfResultReached.set(false));
    }

    @Override
    public ResultSetExecution createResultSetExecution(QueryExpression command,
                                                       ExecutionContext executionContext,
                                                       RuntimeMetadata metadata,
                                                       C connection) throws TranslatorException {
        ResultSetExecution resultSetExecution = super
            .createResultSetExecution(command, executionContext, metadata, connection);

        try {
            // Joins the request and part ids. For example, request "7" and part "2" give "7-2", so
            // all executions of that part share one flag.
            String key = executionContext.getRequestId() + "-" + executionContext.getPartIdentifier();
            ContinuousExecutionHandlingDelegateExecution<F, C> continuousExecutionHandlingDelegateExecution =
                new ContinuousExecutionHandlingDelegateExecution<>(messageBus,
                                                                   executionContext,
                                                                   endOfResultReachedMapCache.get(key),
                                                                   resultSetExecution);
            // Drops this part's flag when the command closes, so a later lookup with the same key
            // starts again from false.
            executionContext.getCommandContext().addListener(new CommandListener() {
                @Override
                public void commandClosed(CommandContext context) {
                    endOfResultReachedMapCache.invalidate(key);
                }
            });
            return continuousExecutionHandlingDelegateExecution;
        } catch (ExecutionException e) {
            // A failure while loading the cache is raised as a translator exception.
            throw new TranslatorException(e);
        }
    }
}
