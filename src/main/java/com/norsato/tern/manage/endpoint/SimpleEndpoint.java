/*
 * Tracks one service endpoint for a SimpleServer. It fills an EndpointVo with identity, version
 * and startup time, registers itself with the server or removes itself, and forwards heartbeats,
 * throttled informs and queries. As a ServiceHook it counts calls: onBegin raises concurrency, and
 * onFinish lowers it, files the call as ok, slow or fail and updates the average. The onTick
 * methods must be driven each minute, hour and day to roll or clear the counters.
 */
package com.norsato.tern.manage.endpoint;

import com.norsato.tern.exception.BusyException;
import com.norsato.tern.manage.Endpoint;
import com.norsato.tern.manage.LoadRate;
import com.norsato.tern.manage.LoadTpc;
import com.norsato.tern.manage.Status;
import com.norsato.tern.manage.vo.EndpointVo;
import com.norsato.tern.manage.vo.EndpointWrap;
import com.norsato.tern.remote.Caller;
import com.norsato.tern.remote.Request;
import com.norsato.tern.remote.ServiceHook;
import com.norsato.tern.util.Destroyable;
import com.norsato.tern.util.TimeUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SimpleEndpoint extends EndpointWrap
        implements Endpoint, ServiceHook, Destroyable {

    /**
     * Takes the version from the server. The serverId constructor leaves the version unset and
     * m_Server null until setServer.
     */
    public SimpleEndpoint(String biz, String group, SimpleServer server) {
        super(new EndpointVo(biz, group, server.getServerId()));
        m_Server = server;
        m_Vo.version = server.getVersion();
        m_Vo.startup = TimeUtil.currentTimeMillis();
        m_LoadRate = new LoadRate();
        m_LoadRate.initTpc();
        m_Concurrency = new AtomicInteger();
        // Default slow threshold, in the same unit as the elapsed value passed to onFinish.
        m_SlowTime = 1000;
    }

    public SimpleEndpoint(String biz, String group, int serverId) {
        super(new EndpointVo(biz, group, serverId));
        m_Vo.startup = TimeUtil.currentTimeMillis();
        m_LoadRate = new LoadRate();
        m_LoadRate.initTpc();
        m_Concurrency = new AtomicInteger();
        m_SlowTime = 1000;
    }

    public void setInterval(int secs) {
        // Stored in milliseconds to compare with TimeUtil.currentTimeMillis in inform; for
        // example, 5 gives 5000, the default.
        m_Interval = secs * 1000;
    }

    public void setType(String type) {
        m_Vo.type = type;
    }

    public void setAttach(String o) {
        m_Vo.attach = o;
    }

    public void setWeight(int w) {
        m_Vo.weight = w;
    }

    public void setBenchmark(int b) {
        m_Vo.benchmark = b;
    }

    public void setUri(String uri) {
        m_Vo.uri = uri;
    }

    public void setSlowTime(int m) {
        m_SlowTime = m;
    }

    public void setServer(SimpleServer endpoint) {
        m_Server = endpoint;
        // Only a server whose id has the same low byte as this endpoint's server id supplies the
        // version.
        if (endpoint != null && EndpointVo.isSameServer(endpoint.getId(), getServerId()))
            m_Vo.version = endpoint.getVersion();
    }

    /**
     * Docking registers this endpoint and resets the activity time, while undocking asks the
     * server to shut it down. Both are ignored when there is no server.
     */
    public void setDocking(boolean docking) {
        if (m_Server != null) {
            if (docking) {
                m_Server.docking(this);
                m_LastActivity = TimeUtil.currentTimeMillis();
            } else
                m_Server.shutdown(this);
        }
    }

    public void setKeepActivity(boolean b) {
        m_KeepActivity = b;
    }

    public Status heartbeat() {
        // Reads m_Server once into a local, so a concurrent setServer(null) cannot null it between
        // the check and the call.
        SimpleServer endpoint = m_Server;
        if (endpoint != null) {
            return endpoint.heartbeat(this, 0);
        }
        return null;
    }

    public void inform(long timestamp, String content) {
        // lastupdate is always recorded, even when the forward is throttled.
        m_Vo.lastupdate = timestamp;
        long now = TimeUtil.currentTimeMillis();
        // Allows at most one forward per interval. For example, with interval 5000 and the last
        // inform at 10000, a call at 14000 returns because 15000 > 14000, while a call at 15000
        // forwards.
        if (m_LastInform + m_Interval > now)
            return;
        SimpleServer endpoint = m_Server;
        if (endpoint != null) {
            // The throttle time moves only when a server exists.
            m_LastInform = now;
            endpoint.inform(this, timestamp, content);
        }
    }

    public List<Endpoint> query(String biz, String group, int serverId) {
        // Requires a server, set by the first constructor or by setServer.
        return m_Server.query(biz, group, serverId);
    }

    public long getLastActivity() {
        return m_LastActivity;
    }

    @Override
    public Object onBegin() throws BusyException {
        m_LastActivity = TimeUtil.currentTimeMillis();
        // Records activity and raises the in-flight count, then returns this endpoint as the
        // token.
        m_LoadRate.concurrency = m_Concurrency.incrementAndGet();
        return this;
    }

    @Override
    public void onExecute(Object o, Caller client, Request request)
            throws BusyException {
    }

    @Override
    public synchronized void onFinish(Object token, int elapsed) {
        m_LoadRate.concurrency = m_Concurrency.decrementAndGet();
        LoadTpc tpc = m_LoadRate.ok;
        // An elapsed of 0 counts as ok and adds nothing to the total.
        if (elapsed != 0) {
            if (elapsed > 0) {
                m_Elapseds += elapsed;
                // With threshold 1000, an elapsed of 1500 is filed as slow, while exactly 1000
                // stays ok.
                if (elapsed > m_SlowTime)
                    tpc = m_LoadRate.slow;
            } else {
                // a negative elapsed time marks a failed call
                m_Elapseds -= elapsed;
                tpc = m_LoadRate.fail;
            }
        }
        // art is published only from the 11th call on; for example, a total of 5500 over 11 calls
        // gives 500. Until then it stays 0.
        if (++m_Times > 10) {
            m_LoadRate.art = (int) (m_Elapseds / m_Times);
        }
        // Each finished call bumps the day, hour and current-minute counts of exactly one set.
        tpc.tpdc++;
        tpc.tphc++;
        tpc.tpmc_n++;
        // Assigns the live LoadRate reference into the Vo, so later updates show there without
        // reassignment.
        getVo().load = m_LoadRate;
    }

    public void onTickDay() {
        // Clears only the day counts; hour and minute counts have their own ticks.
        m_LoadRate.ok.tpdc = 0;
        m_LoadRate.fail.tpdc = 0;
        m_LoadRate.slow.tpdc = 0;
    }

    public void onTickHour() {
        m_LoadRate.ok.tphc = 0;
        m_LoadRate.fail.tphc = 0;
        m_LoadRate.slow.tphc = 0;
    }

    public void onTickMinute() {
        // Moves the finished minute's count into tpmc, then restarts it; for example, 42 calls
        // leave tpmc at 42 and tpmc_n at 0.
        m_LoadRate.ok.tpmc = m_LoadRate.ok.tpmc_n;
        m_LoadRate.fail.tpmc = m_LoadRate.fail.tpmc_n;
        m_LoadRate.slow.tpmc = m_LoadRate.slow.tpmc_n;
        m_LoadRate.ok.tpmc_n = 0;
        m_LoadRate.fail.tpmc_n = 0;
        m_LoadRate.slow.tpmc_n = 0;
        // With keep-activity on, each minute tick refreshes the activity time even when no calls
        // arrive.
        if (m_KeepActivity)
            m_LastActivity = TimeUtil.currentTimeMillis();
    }

    @Override
    public void destroy() {
        // Does the same as undocking, and does nothing when there is no server.
        SimpleServer endpoint = m_Server;
        if (endpoint != null)
            endpoint.shutdown(this);
    }

    @Override
    public String toString() {
        return new StringBuilder().
                append("{lastActivity:").
                append(m_LastActivity).
                append(",lastInform:").
                append(m_LastInform).
                append(",interval:").
                append(m_Interval).
                append(",vo:").append(getVo()).
                append("}").
                toString();
    }


    /**
     * Minimum gap in milliseconds between forwarded informs.
     */
    private int m_Interval = 5 * 1000;

    protected SimpleServer m_Server;

    /**
     * Time of the last docking, call start or keep-activity tick.
     */
    protected long m_LastActivity;

    /**
     * Starts at 0, so the first inform passes the throttle.
     */
    protected long m_LastInform;

    LoadRate m_LoadRate;

    /**
     * Count of finished calls, used as the divisor for art.
     */
    volatile int m_Times;

    /**
     * Sum of the absolute elapsed values of all finished calls.
     */
    volatile long m_Elapseds;

    /**
     * Live in-flight count, mirrored into m_LoadRate.concurrency on each begin and finish.
     */
    AtomicInteger m_Concurrency;

    int m_SlowTime;

    boolean m_KeepActivity;

}
