/*
 * Spreads storage calls over several OssApiExt nodes while presenting itself as a single
 * OssApiExt. Object reads and search go to the node chosen by getApi. On
 * ServiceUnavailableException they retry once on the best other node. Deletes, writes, copies,
 * version and event calls use the chosen node with no retry. The timeout, error, host and account
 * setters apply to this instance and then to each node in m_Apis, so the node list must be set
 * before they run.
 */
package com.norsato.aliyun.oss.storage;

import com.norsato.aliyun.oss.OssObject;
import com.norsato.tern.ResultPage;
import com.norsato.tern.io.ServiceUnavailableException;
import com.norsato.tern.storage.EntityVersion;
import com.norsato.tern.storage.ext.SimpleSyncEntity;
import com.norsato.tern.util.FreezedList;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 高可用存储，主要用于从多个节点读取。
 * 
 */
public class HaOssApiExt extends OssApiExt {
    /**
     * Replaced as a whole by setApis rather than changed in place; getApi reads it once into a
     * local so a single selection pass sees one list.
     */
    protected List<OssApiExt> m_Apis;

    public void setApis(List<OssApiExt> apis) {
        m_Apis = FreezedList.freezed(apis, true);
    }

    public List<OssApiExt> getApis() {
        return m_Apis;
    }

    protected OssApiExt getApi() {
        return getApi(null);
    }

    /**
     * 选择节点：优先可扩展的，其次可读源的；指定排除节点时，若剩余的最佳节点两者皆否则返回null
     */
    protected OssApiExt getApi(OssApiExt econo) {
        // A node replaces best only when it ranks strictly higher, so among equals the earliest
        // wins. Example with nodes A (neither), B (origin-readable), C (extensible): A, then B,
        // then C is chosen; excluding C yields B. An empty list yields null.
        List<OssApiExt> apis = m_Apis;
        OssApiExt best = null;
        for (int i = 0; i < apis.size(); i++) {
            OssApiExt api = apis.get(i);
            if (econo == api) continue;
            if (best == null) {
                best = api;
            } else if (api.isExtensible()) {
                if (!best.isExtensible()) best = api;
            } else if (api.isOriginReadable()) {
                if (!best.isExtensible() && !best.isOriginReadable()) best = api;
            }
        }
        // Without an exclusion the top node is returned even if it is neither extensible nor
        // origin-readable. With an exclusion, such a node is refused, so a failover only lands on
        // a capable node.
        if (econo == null || best == null || best.isExtensible() || best.isOriginReadable()) return best;
        return null;
    }

    @Override
    public void setPrefixUrl(String prefixUrl) throws MalformedURLException {
        // Example: "a;;b" splits into "a", "" and "b". The empty part is skipped, giving two
        // nodes. An empty input yields no nodes, and the base prefix becomes null.
        String[] ss = prefixUrl.split("\\;");
        final List<OssApiExt> apis;
        if (ss == null || ss.length == 0) {
            apis = Collections.emptyList();
        } else {
            apis = new ArrayList<OssApiExt>(ss.length);
            for (String s : ss) {
                if (Misc.isEmpty(s)) continue;
                OssApiExt apiExt = new OssApiExt();
                apiExt.setPrefixUrl(s);
                apis.add(apiExt);
            }
        }
        // Must come before the setters below, because their overrides iterate m_Apis to push the
        // limits to every node.
        setApis(apis);
        // Calls no node overrides (syncLately, listDir, loadOssApi...) go to the first node.
        super.setPrefixUrl(apis.isEmpty() ? null : apis.get(0).getPrefixUrl());
        // A single node keeps its existing limits; with several, both limits drop to 3 on this
        // instance and every node.
        if (apis.size() > 1) {
            setMaxTimeout(3);
            setMaxUnreachable(3);
        }
    }

    @Override
    public void setReadTimeout(int mills) {
        super.setReadTimeout(mills);
        for (OssApiExt d : m_Apis) {
            d.setReadTimeout(mills);
        }
    }

    @Override
    public void setConnectTimeout(int mills) {
        super.setConnectTimeout(mills);
        for (OssApiExt d : m_Apis) {
            d.setConnectTimeout(mills);
        }
    }

    @Override
    public void setMaxTimeout(int max) {
        super.setMaxTimeout(max);
        for (OssApiExt d : m_Apis) {
            d.setMaxTimeout(max);
        }
    }

    @Override
    public void setMaxError(int max) {
        super.setMaxError(max);
        for (OssApiExt d : m_Apis) {
            d.setMaxError(max);
        }
    }

    @Override
    public void setMaxUnreachable(int max) {
        super.setMaxUnreachable(max);
        for (OssApiExt d : m_Apis) {
            d.setMaxUnreachable(max);
        }
    }

    @Override
    public void setLoadAccount(boolean load) throws IOException, IllegalStateException {
        // Failures are logged rather than rethrown, so one node that cannot load does not stop the
        // others from loading.
        try {
            super.setLoadAccount(load);
        } catch (Exception ex) {
            _Logger.error("加载配置失败 " + getPrefixUrl(), ex);
        }
        for (OssApiExt d : m_Apis) {
            try {
                d.setLoadAccount(load);
            } catch (Exception ex) {
                _Logger.error("加载配置失败 " + d, ex);
            }
        }
    }

    @Override
    public void setOptions(int option) {
        // Unlike the other setters, the value is applied only to the nodes and not to this
        // instance.
        for (OssApiExt d : m_Apis) {
            d.setOptions(option);
        }
    }

    @Override
    public void setHost(String host) {
        super.setHost(host);
        for (OssApiExt d : m_Apis) {
            d.setHost(host);
        }
    }

    @Override
    public boolean isExtensible() {
        for (OssApiExt d : m_Apis) {
            if (d.isExtensible()) return true;
        }
        return false;
    }

    @Override
    public OssObject getObject(String bucket, String object, String version, int limit) throws IOException {
        OssApiExt d = getApi();
        try {
            return d.getObject(bucket, object, version, limit);
        } catch (ServiceUnavailableException e) {
            // Only one retry is made, and an exception from the second node propagates. With no
            // other capable node, the original exception is rethrown.
            if ((d = getApi(d)) == null) throw e;
            return d.getObject(bucket, object, version, limit);
        }
    }

    @Override
    public OssObject headObject(String bucket, String object, String version) throws IOException {
        OssApiExt d = getApi();
        try {
            return d.headObject(bucket, object, version);
        } catch (ServiceUnavailableException e) {
            if ((d = getApi(d)) == null) throw e;
            return d.headObject(bucket, object, version);
        }
    }

    @Override
    public boolean deleteObject(String bucket, String object) throws IOException {
        // No failover here: a ServiceUnavailableException from the chosen node reaches the caller
        // directly.
        return getApi().deleteObject(bucket, object);
    }

    @Override
    public OssObject putObject(OssObject object, byte[] data, int offset, int len, int options) throws IOException {
        return getApi().putObject(object, data, offset, len, options);
    }

    @Override
    public OssObject copyObject(OssObject source, OssObject dest) throws IOException {
        return getApi().copyObject(source, dest);
    }

    @Override
    protected ResultData search(int page, int pageSize, String catalog, String params) throws IOException {
        OssApiExt d = getApi();
        try {
            return d.search(page, pageSize, catalog, params);
        } catch (ServiceUnavailableException e) {
            if ((d = getApi(d)) == null) throw e;
            return d.search(page, pageSize, catalog, params);
        }
    }

    @Override
    public ResultPage<EntityVersion> getVersions(String object) throws IOException {
        return getApi().getVersions(object);
    }

    @Override
    public List<SimpleSyncEntity> getEvents(String storages, long timestamp, int timeout) throws IOException, SocketTimeoutException {
        return getApi().getEvents(storages, timestamp, timeout);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("[");
        // Each non-null node is followed by ",\n", so the text ends with that separator just
        // before "]".
        for (OssApiExt d : m_Apis) {
            if (d != null) {
                d.toString(sb);
                sb.append(",\n");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
