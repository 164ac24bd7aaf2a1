/*
 * Declares the data layer's central access point. It offers named storages and persisters built
 * from a value class with a business binding, a storage or a mapper. It also offers searchers,
 * counters, loggers, label sets, an array factory, a flusher, a task executor, process-wide
 * properties and shutdown.
 */
package com.norsato.tern.support;

import com.norsato.tern.Mapper;
import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;
import com.norsato.tern.PersisterSet;
import com.norsato.tern.array.BigArrayFactory;
import com.norsato.tern.array.LabelElement;
import com.norsato.tern.array.LabelSet;
import com.norsato.tern.counter.Counter;
import com.norsato.tern.search.Searcher;
import com.norsato.tern.storage.Storage;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.TaskExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface DataHub {
    public static final Logger _Logger = LoggerFactory.getLogger(DataHub.class);
    /**
     * Both flags are read once when the interface is initialized, so later changes to the log
     * level are not reflected.
     */
    public static final boolean DebugEnabled = _Logger.isDebugEnabled(),
            TraceEnabled = _Logger.isTraceEnabled();

    Storage getStorage(String name);

    PersisterSet getPersisters();

    <E extends Persistent> Persister<E> createPersister(Class<E> voClzz,
                                                        BusinessDi di);
    <E extends Persistent> Persister<E> createPersister(Class<E> voClzz,
                                                        BusinessDi di,
                                                        Storage storage);

    public <E extends Persistent> Persister<E> createPersister(Class<E> voClzz,
                                                               Mapper<E> mapper);
    public <E extends Persistent> Persister<E> getPersister(Class<E> voClzz);

    Searcher createSearcher(String name);

    Searcher getSearcher(String name);

    Searcher openSearcher(String name);

    Counter createCounter(String name);
    Counter getCounter(String name);

    /**
     * Fully qualified because the imported slf4j Logger already takes the short name.
     */
    com.norsato.tern.log.Logger createLogger(String name);
    com.norsato.tern.log.Logger getLogger(String name);

    TaskExecutor getTaskExecutor();


    // 进程级别的参数设置
    public <T> void setProperty(String key, T value);
    /**
     * The Class argument gives the stored value back as the caller's expected type.
     */
    public <T> T getProperty(String key, Class<T> type);

    int getServerId();

    String getVersion();

    void shutdown();

    String getDataPath();

    Flusher getFlusher();

    <E extends LabelElement> LabelSet<E> createLabelSet(String id, Mapper<E> mapper);

    BigArrayFactory getArrayFactory();
}
