/*
 * Manages distributed counters in a name-sorted map, exposes them through remote methods, and runs
 * periodic synch and flush jobs on a task executor. The constructor registers the "node", "get",
 * "lately" and "sync" methods; setSynchro hands that method table to the synchro and starts
 * syncing if nothing is scheduled yet. synch pushes each counter through the synchro, and flush
 * persists each counter; in both, a failing counter is logged and the loop continues. destroy
 * flushes before dropping all counters.
 */
package com.norsato.tern.counter.distribute;

import com.norsato.tern.ResultPage;
import com.norsato.tern.array.ArrayMap;
import com.norsato.tern.counter.ext.CounterItem;
import com.norsato.tern.counter.ext.CounterSynchro;
import com.norsato.tern.counter.ext.RemoteCounterSynchro;
import com.norsato.tern.counter.ext.SyncItem;
import com.norsato.tern.jdbc.DataProvider;
import com.norsato.tern.remote.Caller;
import com.norsato.tern.remote.Method;
import com.norsato.tern.remote.Methods;
import com.norsato.tern.remote.Request;
import com.norsato.tern.remote.Response;
import com.norsato.tern.util.BackgroundExecutor;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Destroyable;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.TaskExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计数器管理类，定期同步各计数器并刷新到持久层。
 */
public class CounterHub implements Destroyable {
    /**
     * Log-level flags are read once at class load, so changing the level later does not affect
     * these checks.
     */
    static final Logger _Logger=LoggerFactory.getLogger(CounterHub.class);
    static final boolean _DebugEnabled=_Logger.isDebugEnabled();
    static final boolean _TraceEnabled=_Logger.isTraceEnabled();
    static final boolean _InfoEnabled=_Logger.isInfoEnabled();

	 /**
	  * Sorted by name through _CounterComparator, which also lets get(String) find a counter by
	  * its name key.
	  */
	 final ArrayMap<String,DistributeCounter> m_Counters = new ArrayMap<String,DistributeCounter>(_CounterComparator, 0);
	 String m_NodeId;

	 final TaskExecutor m_TaskExecutor;

	 TaskExecutor.Task m_SyncTask;
	 TaskExecutor.Task m_FlushTask;
	 CounterSynchro m_Synchro;
	 
	 final Methods<Caller> m_Methods;
	 static{
		 // Runs once at class load, registering the SyncItem mapper under the DistributeItem class
		 // name before any hub exists.
		 RemoteCounterSynchro.getMappers().regsiter(SyncItem._Mapper, DistributeCounter.DistributeItem.class.getName());
	 }
	 
	 public CounterHub(final TaskExecutor taskExecutor) {
		 m_TaskExecutor = taskExecutor;
		 m_Methods = new Methods<Caller>();
		 m_Methods.register(new Method<Caller>("node"){
			@Override
			public Response execute(Request request, Caller caller) {
				return new Response(request.id, getNodeId());
			}
		 });
		 m_Methods.register(new Method<Caller>("get"){
			@Override
			public Response execute(Request request, Caller caller) {
				String name=(String) request.getParameter("counter");
				DistributeCounter counter=getCounter(name);
				if(counter==null){
					// A missing counter gives a nil response carrying a message rather than an
					// error.
					return Response.nil(request.id, "\u65e0\u8ba1\u6570\u5668\uff1a"+name);
				}
				String id=(String) request.getParameter("id");
				// The value is an int and is boxed into the response.
				int v=counter.get(id);
				return new Response(request.id, Integer.valueOf(v));
			}
		 });
		 m_Methods.register(new Method<Caller>("lately"){
			@Override
			public Response execute(Request request, Caller caller) {
				String name=(String) request.getParameter("counter");
				DistributeCounter counter=getCounter(name);
				if(counter==null){
					return Response.nil(request.id, "\u65e0\u8ba1\u6570\u5668\uff1a"+name);
				}
				
				Date lately =  (Date) request.getParameter("lately");
				List<DistributeCounter.DistributeItem> result=counter.getLately(lately);
				return new Response(request.id, result);
			}
		 });
		 m_Methods.register(new Method<Caller>("sync"){
			@Override
			public Response execute(Request request, Caller caller) {
				String nodeId=(String) request.getParameter("node");
				String name=(String) request.getParameter("counter");
				// A request carrying this hub's own node id is refused with a nil response, so a
				// node never syncs with itself.
				if(getNodeId()!=null&&getNodeId().equals(nodeId)){
					_Logger.warn("\u6655\uff0c\u600e\u4f1a\u81ea\u6211\u540c\u6b65\uff1a"+nodeId+"/"+name);
					return Response.nil(request.id);
				}
				final DistributeCounter counter=getCounter(name);
				List<SyncItem> result=Collections.emptyList();
				// An unknown counter answers with an empty list rather than nil, so the caller
				// still gets a list.
				if(counter==null){
					_Logger.warn("\u6ca1\u6709\u8981\u540c\u6b65\u7684\u8ba1\u6570\u5668\uff1a"+name);
					return new Response(request.id, result);
				}
				
				// The snapshot parameter is read without a null check; the request must carry one.
				List<? extends SyncItem> snapshot =  (List<? extends SyncItem>) request.getParameter("snapshot");
				if(snapshot.size()>0){
					result=new ArrayList<SyncItem>(snapshot.size());
					for(SyncItem si: snapshot){
						// Each incoming item is merged into the local counter; items for which
						// synch returns null are left out of the reply.
						CounterItem ci=counter.synch(si);
						if(ci==null) continue;
						// When the local total differs from the synced value, a new item carrying
						// the total is returned so the caller can catch up; otherwise the merged
						// item is sent back as is.
						if(ci.getTotal()!=ci.getSyncValue()){
							result.add(new CounterItem(ci.getId(),ci.getTotal(), ci.getTime()));
						}else{
							result.add(ci);
						}
					}
				}
				return new Response(request.id, result);
			}
		 });
	 }
	 
	 public DistributeCounter getCounter(final String name) {
	        return m_Counters.get(name);
	    }

	 public Methods<Caller> getMethods(){
		 return m_Methods;
	 }
	 
	 /**
     * 同步时钟间隔（秒）
     *
     * @param syncInterval
     */
	 public void setSyncInterval(final int syncInterval) {
	        // The old task is cancelled, but unlike setFlushInterval there is no check for zero or
	        // negative values.
	        if (m_SyncTask != null) {
	            m_SyncTask.cancel();
	        }
	        Runnable _worker = new Runnable() {
	            public void run() {
	                synch();
	            }
	        };
	        m_SyncTask = m_TaskExecutor.execute(_worker, 536887296,
	                syncInterval * 1000, syncInterval * 1000);
	    }

	 /**
     * 刷新时钟间隔（秒），不大于0时停止刷新。
     *
     * @param flushInterval
     */
	 public void setFlushInterval(final int flushInterval) {
		if (m_FlushTask != null) {
			m_FlushTask.cancel();
		}
		        // Zero or negative stops flushing and clears the task reference.
		        if (flushInterval <= 0) {
		            m_FlushTask = null;
		            return;
		        }
		        Runnable _worker = new Runnable() {
		            public void run() {
		                flush();
		            }
		        };
		        // Both the delay and the period are flushInterval seconds in milliseconds, e.g. 30
		        // gives 30000 ms.
		        m_FlushTask = m_TaskExecutor.execute(_worker, 0,flushInterval * 1000, flushInterval * 1000);
		    }

	 public synchronized void join(final DistributeCounter c) {
		 // Counters are keyed by getName, so join and unjoin must see the same name.
		 m_Counters.put(c.getName(),c);
	 }
	 
    
    public synchronized void unjoin(DistributeCounter c){
    	m_Counters.remove(c.getName());
    }

	 	
		public TaskExecutor getTaskExecutor() {
			return this.m_TaskExecutor;
		}
	   
		/**
		 * Synchronized like join and unjoin, so the counter set cannot change during a flush pass.
		 */
		protected synchronized void flush() {
			if (_TraceEnabled) {
				_Logger.trace("flushing...");
			}
			for (int i = 0; i < m_Counters.size(); i++) {
				DistributeCounter c = m_Counters.get(i);
				try {
					c.flush();
					if (_DebugEnabled) {
						_Logger.debug("flush counter:" + c);
					}
				} catch (Exception e) {
					_Logger.error(Misc.printStackTrace(e,
							new StringBuilder().append("flush counter fail\uff1a").append(
									c)).toString());

				}
			}
		}
		
		
			 
	    public void setSynchro(final CounterSynchro synchro){
	    	m_Synchro=synchro;
			// The interval defaults to 300 seconds only if syncing was not already scheduled; the
			// methods are always registered.
			if(m_SyncTask==null){
				setSyncInterval(300);
			}
			m_Synchro.registerServiceMethods(getMethods());
	    }
	    
	 /**
	  * Not synchronized, and it uses whatever synchro is current; with none set, each counter gets
	  * null.
	  */
	 protected void synch() {
		 if(_TraceEnabled) {
			 _Logger.trace("synch...");
		 }
		 for (int i = 0; i < m_Counters.size(); i++) {
			 DistributeCounter c = m_Counters.get(i);
			 try {
				 c.synch(m_Synchro);
				 if (_DebugEnabled) {
					 _Logger.debug("synch:" + c);
				 }
			 } catch (Exception e) {
				 _Logger.error(Misc.printStackTrace(e, new StringBuilder().append("synch\u5931\u8d25\uff1a").append(c)).toString());
			 }
		 }
	 }
	 
    @Override
    public void destroy() {
    	// Flushing first persists pending values before the counters are dropped.
    	flush();
    	m_Counters.removeAll();
    }
    
    public void setNodeId(String nodeId){
    	m_NodeId=nodeId;
    }
    
    public String getNodeId(){
    	return m_NodeId;
    }

    /**
     * compareTo serves key lookups and compare serves ordering; both use String.compareTo on
     * names, so lookups are case-sensitive.
     */
    final static ComparatorExt<DistributeCounter,String> _CounterComparator = new ComparatorExt<DistributeCounter,String>() {
    	 public int compareTo(DistributeCounter e, String key) {
    		 return e.getName().compareTo(key);
    	 }

    	  public int compare(DistributeCounter o1, DistributeCounter o2) {
    	        return o1.getName().compareTo(o2.getName());
    	    }
     };

	/**
	 * Timing demo: it reads every id, paging through the tops of a SQLite-backed counter, and
	 * prints the elapsed milliseconds. The SQLite file is the first argument, or test_counter.db.
	 */
	public static void main(String[] args) {
		CounterHub hub=new CounterHub(new BackgroundExecutor(1, 4, 4));
		DataProvider dp=new DataProvider("org.sqlite.JDBC","jdbc:sqlite:"+(args.length>0?args[0]:"test_counter.db"),1);
		NodeCounter counter=new NodeCounter(dp,"test",hub);
		long now=System.currentTimeMillis();
		now=System.currentTimeMillis();
			// Pages of 123 ids are walked from page 1 until gotoPage reports no further page,
			// reading each id's value.
			ResultPage<String> rp=counter.getTops(0);
			rp.setPageSize(123);
			while(rp.gotoPage(rp.getPage()+1)){
	    		for(;rp.hasNext();){
	    			String id=rp.next();
	    		counter.get(id);
	    	}
	     }
		System.out.println("B(ms):"+(System.currentTimeMillis()-now));

	}
}
