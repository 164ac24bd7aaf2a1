/*
 * Keeps master-side counters, persisted either through Storage-backed big arrays or through
 * file-system persisters, and periodically pulls values from a set of remote slave nodes.
 * setCollectSlaves turns each non-empty URL into a RemoteCounterSynchro, and setCollectInterval
 * schedules collect on the inherited task executor. Each collect run asks every registered counter
 * to collect from every synchro in turn. Counter names are lowercased on creation, and sync-side
 * lookups prefix the name with the namespace id when one is given.
 */
package com.norsato.tern.counter.array;

import com.norsato.tern.array.big.simple.SimpleFsPersister;
import com.norsato.tern.counter.ext.CounterSynchro;
import com.norsato.tern.counter.ext.RemoteCounterSynchro;
import com.norsato.tern.remote.Transport;
import com.norsato.tern.remote.TransportFactory;
import com.norsato.tern.storage.Storage;
import com.norsato.tern.storage.StorageBigArray;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.FreezedList;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.TaskExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MasterCounterHub  extends CounterHub<MasterCounterItem>{
	TaskExecutor.Task m_CollectTask;
	List<CounterSynchro> m_CollectSynchros;

	public MasterCounterHub(final Storage db) {
		this(db, null);
	}

	public MasterCounterHub(final Storage db, final Flusher f) {
		super(f, new StorageBigArray<>(db, MasterCounter._MasterMapper),
				new StorageBigArray<>(db, NodeCounter._TopsMapper),
				new StorageBigArray<>(db, MasterCounter._TimeMapper));
	}

	/**
	 * 集聚的下级节点地址。
	 * @param urls
	 */
	public synchronized void setCollectSlaves(List<String> urls) {
		// The list is cleared before the early return, so a null or empty argument removes the
		// previously configured slaves. collect reads this field without a null check, so this
		// method has to run before the collect task fires.
		this.m_CollectSynchros = Collections.emptyList();
		if (urls == null || urls.size() <= 0) { return; }
		final List<CounterSynchro> synchros = new ArrayList<CounterSynchro>(urls.size());
		for (final String url : urls) {
			// Blank URLs are skipped, so the resulting list can be shorter than the input.
			if (Misc.isEmpty(url)) { continue; }
			final Transport ht = TransportFactory.getTransport(url, null, null);
			synchros.add(new RemoteCounterSynchro(ht));
		}
		// The finished list is swapped in as a whole, so a collect run in progress keeps iterating
		// the list it started with.
		this.m_CollectSynchros = FreezedList.freezed(synchros);
	}

	/**
	 * 汇聚计数器的时钟间隔，以秒为单位。
	 * @param seconds
	 */
	public synchronized void setCollectInterval(final int seconds) {
		// Any earlier schedule is cancelled first, so at most one collect task is scheduled by
		// this hub at a time.
		if (this.m_CollectTask != null) {
			this.m_CollectTask.cancel();
			this.m_CollectTask = null;
		}
		// Only zero disables collecting; other values are passed on to the executor.
		if (seconds == 0) { return; }
		final TaskExecutor taskExecutor = this.m_TaskExecutor;
		// The executor comes from the superclass and has to be set beforehand; without it an
		// IllegalStateException is thrown instead of scheduling.
		if (taskExecutor == null) { throw new IllegalStateException("\u5fc5\u987b\u5148\u4f7f\u7528setTaskExecutor\u6307\u5b9a\u7528\u4e8e\u540c\u671f\u6267\u884c\u6536\u96c6\u7684\u6267\u884c\u5668\uff01"); }
		final Runnable _worker = new Runnable() {
			public void run() {
				collect();
			}
		};
		_Logger.info(seconds + "\uff08\u79d2\uff09\u5468\u671f\u7684\u6536\u96c6\u8ba1\u6570\u5668\u9879");
		// Delay and period are both seconds converted to milliseconds: with 60, the first run
		// happens after 60000 ms and then every 60000 ms.
		this.m_CollectTask = taskExecutor.execute(_worker, 536887296, seconds * 1000, seconds * 1000);
	}

	void collect() {
		if (this.m_CollectSynchros.size() == 0) { return; }
		_Logger.info(this.hashCode() + " collect...");
		// Counters are walked by index and cast to MasterCounter, because collect is defined on
		// that subclass.
		for (int i = 0; i < this.m_Counters.size(); i++) {
			final MasterCounter d = (MasterCounter) this.m_Counters.get(i);
			for (final CounterSynchro cs : this.m_CollectSynchros) {
				// Each counter and slave pair is tried separately, so one unreachable slave or
				// failing counter is logged and the remaining pairs still run.
				try {
					d.collect(cs);
					if (_DebugEnabled) {
						_Logger.debug("collect:" + d + "/" + cs);
					}
				} catch (final Exception e) {
					_Logger.warn(Misc.printStackTrace(e, new StringBuilder().append("\u6536\u96c6\u5931\u8d25\uff1a").append(d)).toString());
				}
			}
		}
		_Logger.info(this.hashCode() + " collect done.");
	}

	public String getNamespace() {
		return null;
	}

	/**
	 * The name is lowercased before lookup, so "Hits" and "hits" resolve to the same counter; an
	 * existing one is returned rather than duplicated.
	 */
	public NodeCounter<MasterCounterItem> createCounter(final String name) {
		final String _lowerName = name.toLowerCase();
		final NodeCounter<MasterCounterItem> c = this.getCounter(_lowerName);
		if (c != null) { return c; }
		return new MasterCounter(_lowerName, this);
	}

	@Override
	protected NodeCounter<MasterCounterItem> openCounterBySync(String name,
			String namespaceId) {
		// A namespace turns the key into "namespace.name": namespace "a" and name "hits" look up
		// "a.hits".
		if (!Misc.isEmpty(namespaceId)) {
			name = namespaceId + '.' + name;
		}
		// The first lookup runs without the lock, and the second, under the lock, keeps two
		// threads from both creating the same counter.
		NodeCounter<MasterCounterItem> counter = this.getCounter(name);
		if (counter == null) {
			synchronized (this) {
				counter = this.getCounter(name);
				if (counter == null) {
					counter = this.createCounter(name);
				}
			}
		}
		return counter;
	}

	@Override
	protected NodeCounter<MasterCounterItem> getCounterBySync(String name,
			String namespaceId) {
		if(!Misc.isEmpty(namespaceId)){
			name=namespaceId+'.'+name;
		}
		return getCounter(name);
	}
	
	public MasterCounterHub(final String fsBase) {
		this(fsBase, null, false);
	}

	/**
	 * The tops persister is always built with fullpath false; the other two follow the argument.
	 */
	public MasterCounterHub(final String fsBase, final Flusher f, final boolean fullpath) {
		super(f, new SimpleFsPersister<>(fsBase, MasterCounter._MasterMapper, fullpath),
				new SimpleFsPersister<>(fsBase, NodeCounter._TopsMapper, false),
				new SimpleFsPersister<>(fsBase, MasterCounter._TimeMapper, fullpath));
	}

}
