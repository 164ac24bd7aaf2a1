/*
 * Performs persistence operations on a remote service through an Invoker instead of local storage.
 * Each remote method sends a named request ("load", "save", "remove", "search", "searchRange")
 * with named parameters. It reads the Response the same way each time: a null response means
 * absent or empty, a failed one raises an exception, and otherwise the result is cast. An invoker
 * must be set with setInvoker or setServiceUrls before any remote call. Search results come back
 * as inner Result pages that resolve each id through get(String), while local-only features throw
 * UnsupportedException or return fixed values.
 */
package com.norsato.tern.support;

import com.norsato.tern.Mapper;
import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;
import com.norsato.tern.RemotePersistent;
import com.norsato.tern.ResultPage;
import com.norsato.tern.UniteId;
import com.norsato.tern.exception.DataAccessException;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.remote.BalanceInvoker;
import com.norsato.tern.remote.Invoker;
import com.norsato.tern.remote.Parameter;
import com.norsato.tern.remote.RemoteInfo;
import com.norsato.tern.remote.Request;
import com.norsato.tern.remote.Response;
import com.norsato.tern.remote.ext.PageData;
import com.norsato.tern.remote.ext.SearcherForPage;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对远程持久层访问的实现，使用的远程方法：
 * <ul>
 *   <li>load(id, ver)</li>
 *   <li>save(id, ver, vo)</li>
 *   <li>remove(id)</li>
 *   <li>search(begin, end)</li>
 *   <li>searchRange(from, to)</li>
 * </ul>
 */
public class ProxyPersister<E extends AbstractProxy<?,V>,V> extends ProxyContainer<E,V> implements Persister {
    private final static Logger _Logger=LoggerFactory.getLogger(ProxyPersister.class);

    /**
     * Used directly by every remote method, so it must be set first; setServiceUrls leaves it null
     * when given no URLs.
     */
    protected Invoker m_Invoker;
    /**
     * Milliseconds; applied only when remoteLoad gets no positive timeout but does get a local vo
     * to refresh.
     */
    int m_RefreshVoTimeout=100;

    /**
     * Passes a null ProxyExtDi to the container.
     */
    public ProxyPersister(Class contentType, Mapper voMapper) {
        super(null,contentType,voMapper);
    }

    public ProxyPersister(ProxyExtDi di, Class contentType, Mapper voMapper) {
        super(di,contentType,voMapper);
    }

    public Invoker getInvoker() {
        return m_Invoker;
    }

    public void setInvoker(Invoker invoker) {
        m_Invoker=invoker;
    }

    public void setServiceUrls(List<String> urls) {
        // A null or empty list disables remote access and logs a warning, while any other list
        // builds one BalanceInvoker over all the URLs using the mapper's mappers.
        if(urls==null || urls.size()==0) {
            m_Invoker=null;
            _Logger.warn("远端支持被禁止 "+this);
        }else{
            m_Invoker=BalanceInvoker.create(urls,m_Mapper.getMappers());
        }
    }

    /**
     * 刷新已有对象时远程加载的超时毫秒数，小于等于0则使用默认超时。
     */
    public void setRefreshVoTimeout(int mills) {
        m_RefreshVoTimeout=mills;
    }

    /**
     * 同步加载远端对象。
     */
    @Override
    public RemoteVo remoteLoad(String id, String version, int timeout,Object locVo) throws IOException {
        final Request req=getInvoker().createRequest("load",
                Parameter.valueOf("id", id),
                Parameter.valueOf("ver", version));
        // An explicit positive timeout always wins; for example timeout=0 with a non-null locVo
        // and the default 100 gives a 100 ms request, while timeout=0 and a null locVo leave the
        // invoker's default.
        if(timeout>0) {
            req.setTimeout(timeout);
        }else if(locVo!=null && m_RefreshVoTimeout>0) {
            req.setTimeout(m_RefreshVoTimeout);
        }
        final Response re= getInvoker().invoke(req);
        // A null response yields null, an unmodified response yields the shared all-null
        // RemoteVo.unmodified() marker, a failure throws IOException tagged with id[version], and
        // success returns the result cast to RemoteVo.
        if(re.isNull()) {
            return null;
        }else if(re.isUnmodified()) {
            if(_Logger.isDebugEnabled()) {
                _Logger.debug("远加载（无变化）："+id+"["+version+"]");
            }
            return RemoteVo.unmodified();
        }else if(!re.isSuccess()) {
            throw new IOException(id+"["+version+"]"+re.getMessage());
        }else{
            RemoteVo rv=(RemoteVo)re.getResult();
            if(_Logger.isDebugEnabled()) {
                _Logger.debug("远加载："+id+"["+version+"/"+rv.getVersion()+"]");
            }
            return rv;
        }
    }

    @Override
    public RemoteVo<V> remoteLoad(String id, String version, int timeout) throws IOException {
        // Passes no local vo, so the refresh timeout never applies through this overload.
        return remoteLoad(id,version,timeout,null);
    }
    /**
     * 用于远端保存数据。
     */
    @Override
    public String remoteSave(RemotePersistent proxy, Object vo) throws IOException {
        // Sends the proxy's string id, its current persistent version and the vo; the successful
        // result is returned cast to String.
        final Response re= getInvoker().invoke("save",
                            Parameter.valueOf("id", proxy.getPersistenceId().getId()),
                            Parameter.valueOf("ver", proxy.getPersistentVersion()),
                            Parameter.valueOf("vo", vo));
        if(!re.isSuccess()) {
            throw new IOException(proxy+" "+re.getMessage());
        }
        return (String)re.getResult();
    }

    @Override
    public boolean remoteRemove(UniteId id) {
        final Response re= getInvoker().invoke("remove",
                Parameter.valueOf("id", id.getId()));
        final boolean ret;
        // A null response reports false, a failure throws DataAccessException, and anything else
        // counts as removed.
        if(re.isNull()) {
            ret=false;
        }else  if(!re.isSuccess()) {
            throw new DataAccessException(id+" "+re.getMessage());
        }else{
            ret=true;
        }
        return ret;
    }

    @Override
    public E get(String id) {
        // Ids rejected by Misc.isEmpty return null without a remote call; others are fixed into a
        // UniteId with this container's name and passed to get(UniteId).
        if(Misc.isEmpty(id)) {
            return null;
        }
        return get(UniteId.fixId(id,getName()));
    }

    @Override
    public boolean remove(String id) {
        if(Misc.isEmpty(id)) {
            return false;
        }
        return remove(UniteId.fixId(id,getName()));
    }

    public void update(E object) {
        // Reads m_Offline once so the null check and the call use the same reference; only the
        // offline supplier is told, and nothing is sent remotely here.
        OfflineSupplier<E> offline=m_Offline;
        if(offline!=null) {
            offline.update(object.getPersistenceId().getId(),object);
        }

    }


    public boolean isUpdating(E object) {
        return isDirty(object);
    }

    public boolean isDirty(E object) {
        // A null object counts as clean.
        return object==null? false:object.isDirty();
    }

    public void flush(E object) {
        try {
            // Delegates to the proxy's own flush and rethrows any IOException wrapped as
            // WrapToDataAccessException.
            object.flush();
        }catch(IOException e) {
            throw new WrapToDataAccessException(e);
        }
    }

    @Override
    public UniteId getNewId() {
        throw new UnsupportedException("代理持久器不支持");
    }

    @Override
    public UniteId getNewId(String timePrefix) {
        throw new UnsupportedException("代理持久器不支持");
    }

    @Override
    public ResultPage<E> search(Date begin, Date end) {
        // The parameters are kept in an array because Result receives them together with the
        // method name and the responding server.
        Parameter []params={Parameter.valueOf("begin", begin),
                Parameter.valueOf("end", end)};
        final Response re= getInvoker().invoke("search",params);
        if(re.isNull()) {
            return ResultPages.empty();
        }else if(!re.isSuccess()) {
            throw new DataAccessException(re.toString());
        }else{
            PageData page=(PageData)re.getResult();
            // A null page or a zero count gives the shared empty page instead of a Result.
            if(page==null || page.count==0) {
                return ResultPages.empty();
            }
            RemoteInfo ri=re.getRemoteInfo();
            // The server is null when the response carries no RemoteInfo.
            return new Result(page, ri==null?null:ri.getServer(),"search",params);
        }
    }
    @Override
    public ResultPage<E> searchRange(String from, String to) {
        Parameter []params={Parameter.valueOf("from", from),
                Parameter.valueOf("to", to)};
        final Response re= getInvoker().invoke("searchRange",params);
        if(re.isNull()) {
            return ResultPages.empty();
        }else if(!re.isSuccess()) {
            throw new DataAccessException(re.toString());
        }else{
            PageData page=(PageData)re.getResult();
            if(page==null || page.count==0) {
                return ResultPages.empty();
            }
            RemoteInfo ri=re.getRemoteInfo();
            return new Result(page, ri==null?null:ri.getServer(),"searchRange",params);
        }
    }

    @Override
    public ResultPage<E> startsWith(String idHead) {
        // An empty prefix searches with null bounds; otherwise the upper bound is the prefix
        // followed by Misc.UNICODE_REPLACEMENT_STRING, so "ab" searches from "ab" to "ab" plus
        // that string.
        if(Misc.isEmpty(idHead)) {
            return searchRange(null,null);
        }else{
            return searchRange(idHead, idHead+Misc.UNICODE_REPLACEMENT_STRING);
        }
    }

    @Override
    public String getVersion(UniteId id) {
        // Goes through get(UniteId) and returns null when nothing is found.
        E e=get(id);
        return e==null?  null:e.getPersistentVersion();
    }

    @Override
    public int getPersisterId() {
        return 0;
    }

    public boolean isOwner(E obj) {
        // A proxy persister never claims ownership of an object.
        return false;
    }

    @Override
    public String toString() {
        return "{"+
                "invoker:"+getInvoker()+
                ",expiry:"+m_Expiry+
                ",refresh-timeout:"+m_RefreshVoTimeout+
                ",cache:"+m_Cache+
                ",offline:"+m_Offline+
                ",loader:"+m_DelayLoader+
                "}";
    }

    ///// 屏蔽本地管理的管理

    @Override
    public boolean isReloadEnabled() {
        // Reload management is disabled; setReloadEnabled below ignores its argument and reports
        // false.
        return false;
    }

    @Override
    public boolean setReloadEnabled(boolean enabled) {
        return false;
    }

    /**
     * 不支持
     */
    @Override
    public Iterator<E> search(int serverId, Date begin, Date end) {
        throw new UnsupportedException("此功能不支持");
    }


    @Override
    public Iterator<E> searchRange(int serverId, String from, String to) {
        throw new UnsupportedException("此功能不支持");
    }

    @Override
    public ResultPage<String> searchOfId(Date begin, Date end) {
        throw new UnsupportedException("此功能不支持");
    }

    @Override
    public ResultPage<String> searchRangeOfId(String from, String to) {
        throw new UnsupportedException("此功能不支持");
    }

    @Override
    public void flush(Persistent persistent) {
        // The cast to AbstractProxy is checked at runtime and throws ClassCastException for other
        // Persistent types, while the cast to E is unchecked; the overloads below follow the same
        // pattern.
        flush((E)(AbstractProxy)persistent);
    }


    @Override
    public boolean isDirty(Persistent persistent) {
        return isDirty((E)(AbstractProxy)persistent);
    }

    @Override
    public void update(Persistent persistent) {
        update((E)(AbstractProxy)persistent);
    }


    @Override
    public boolean isUpdating(Persistent persistent) {
        return isUpdating((E)(AbstractProxy)persistent);
    }

    @Override
    public boolean isOwner(Persistent persistent) {
        return isOwner((E)(AbstractProxy)persistent);
    }


    /**
     * Non-static so it can use the enclosing persister's invoker and get(String).
     */
    public class Result extends  SearcherForPage<E> {
        protected Result(PageData data, String server, String method, Parameter[] params)
        {
            super(ProxyPersister.this.getInvoker(),data,server,method,params);
        }

        @Override
        protected E get(String id) throws NoSuchElementException {
            // Empty ids resolve to null through the enclosing get(String).
            return ProxyPersister.this.get(id);
        }
    }

}
