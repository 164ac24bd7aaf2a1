/*
 * Gives one namespace access to an OssVolume: each call first checks that the key's namespace
 * matches this storage, ignoring case, and then passes the bare id to the volume together with
 * this storage. Reads by exact version first try the volume's entity. They fall back to fetching
 * that version of the object from the volume's OSS bucket. Creation serializes its
 * lookup-then-open on this instance, so two concurrent creates of the same id through this storage
 * cannot both open it. The sync-related operations either throw UnavailableException or return
 * fixed values.
 */
package com.norsato.aliyun.oss.storage;

import com.norsato.aliyun.oss.OssObject;
import com.norsato.tern.Nameable;
import com.norsato.tern.ResultPage;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.storage.EntityKey;
import com.norsato.tern.storage.EntityVersion;
import com.norsato.tern.storage.ext.EntityExistException;
import com.norsato.tern.storage.ext.Listener;
import com.norsato.tern.storage.ext.NamespaceWithoutMatch;
import com.norsato.tern.storage.ext.StorageExt;
import com.norsato.tern.storage.ext.StorageSynchro;
import com.norsato.tern.storage.ext.SyncEntity;
import com.norsato.tern.storage.ext.UnavailableException;
import com.norsato.tern.util.Misc;
import com.norsato.tern.version.VersionTag;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class OssStorage implements StorageExt, Nameable {

    protected final OssVolume m_Volume;
    protected final String m_Name;

    protected OssStorage(String name, OssVolume ossVolume) {
        // The name is lowercased once and also serves as the namespace, so getName and
        // getNamespace always agree and isSystemStorage matches "__SYSTEM" as well as "__system".
        m_Name = name.toLowerCase();
        m_Volume = ossVolume;
    }

    @Override
    public String getName() {
        return m_Name;
    }

    @Override
    public String getNamespace() {
        return m_Name;
    }

    @Override
    public OssEntity getEntity(String id) {
        // checkNamespace yields the bare id, or null when the id belongs to another namespace;
        // that null becomes a null result rather than an exception.
        id = EntityKey.checkNamespace(id, getNamespace());
        if (id == null) {
            return null;
        }
        return m_Volume.get(this, id);
    }

    @Override
    public OssEntity getEntity(EntityKey key, int option) {
        if (!getNamespace().equalsIgnoreCase(key.getNamespace())) {
            return null;
        }
        String id = key.getId();
        // Option 2 opens the entity through the volume without the existence check that get
        // performs; any other option only looks up an entity already there.
        if (2 == option) return m_Volume.open(this, id);
        return m_Volume.get(this, id);
    }

    @Override
    public OssEntity getEntity(EntityKey key, String version) {
        if (!getNamespace().equalsIgnoreCase(key.getNamespace())) {
            return null;
        }
        OssEntity e = m_Volume.get(this, key.getId());
        if (e != null) {
            String v = e.getVersion();
            // A result of 0 returns the volume's entity directly. A result of 1 expires it so that
            // its version is read again, and it is returned only if that fresh version now equals
            // the requested one exactly.
            int ret = VersionTag.compareVersion(version, v);
            if (0 == ret){
                return e;
            }
            if (1 == ret) {
                e.expiry();
                // 再次确认是否为指定版本
                v = e.getVersion();
                if (Misc.eq(version, v)) {
                    return e;
                }
            }
        }
        // Reached when there is no entity or its version did not match: the object's OSS id is
        // built from volume name, namespace and id, and that exact version is fetched from the
        // bucket.
        OssApiExt api = m_Volume.getOssApi();
        String ossid = OssEntity.toOssId(m_Volume.getName(), getNamespace(), key.getId());
        OssObject obj;
        try {
            obj = api.getObject(api.getBucket(), ossid, version);
        } catch (IOException ee) {
            // I/O failures surface as the unchecked WrapToDataAccessException, so callers need not
            // declare IOException.
            throw new WrapToDataAccessException(ee);
        }
        if (obj == null) {
            return null;
        }
        // The fetched object is wrapped as a separate version-specific entity and does not replace
        // the volume's current entity.
        e = new OssEntityOfVersion(m_Volume, obj);
        return e;
    }

    @Override
    public OssEntity newEntity(EntityKey key, int option) {
        if (!getNamespace().equalsIgnoreCase(key.getNamespace())) {
            throw new NamespaceWithoutMatch(getNamespace() + "!=" + key.getNamespace());
        }
        String id = key.getId();
        if (Misc.isEmpty(id)) {
            throw new IllegalArgumentException("ID无效[" + key + "]");
        }
        // Option 2 opens the entity through the volume, so a write starts from its current version
        // and the volume's cached copy is the one written.
        if (2 == option) return m_Volume.open(this, id);
        OssEntity newEntity;
        // The lock covers only this check-then-open sequence for callers on this instance. Option
        // 1 clears an existing entity for reuse, and any other option fails with
        // EntityExistException when the id is already present.
        synchronized (this) {
            newEntity = m_Volume.get(this, id);
            if (newEntity == null) {
                newEntity = m_Volume.open(this, id);
            } else if (1 == option){
                newEntity.clear();
            } else {
                throw new EntityExistException("已有存储项[" + key + "]");
            }
        }
        return newEntity;
    }

    @Override
    public OssEntity newEntity(String id) {
        // Option 0 means creating an id that already exists throws instead of clearing it.
        return newEntity(EntityKey.valueOf(getName(), id), 0);
    }

    @Override
    public boolean removeEntity(EntityKey key) {
        if (!getNamespace().equalsIgnoreCase(key.getNamespace())) {
            return false;
        }
        return m_Volume.remove(this, key.getId());
    }

    @Override
    public boolean removeEntity(String id) {
        return removeEntity(EntityKey.valueOf(getName(), id));
    }

    public String getOssId(String id) {
        return OssEntity.toOssId(m_Volume.getName(), getNamespace(), id);
    }

    @Override
    public ResultPage<EntityKey> startsWith(String prefix) {
        return m_Volume.startsWith(this, prefix);
    }

    @Override
    public ResultPage<EntityKey> searchRange(String first, String last) {
        return m_Volume.searchRange(this, first, last);
    }

    @Override
    public ResultPage<EntityKey> searchLately(Date begin, Date end) {
        return m_Volume.searchLately(this, begin, end);
    }

    @Override
    public String getSign(String key, String salt) {
        return m_Volume.getSign(key, salt);
    }

    /**
     * No parameters are supported; every name is rejected by returning false.
     */
    @Override
    public boolean setParameter(String name, String value) {
        return false;
    }

    @Override
    public String getNodeId() {
        return m_Volume.getNodeId();
    }

    @Override
    public void cleanup() {
    }

    @Override
    public ResultPage<EntityVersion> getVersions(EntityKey key) {
        return m_Volume.getVersions(key);
    }

    @Override
    public void addListener(Listener listener) {
        m_Volume.addListener(this, listener);
    }

    @Override
    public void removeListener(Listener listener) {
        m_Volume.removeListener(this, listener);
    }

    @Override
    public int sync(SyncEntity syncEntity) throws IOException {
        throw new UnavailableException("该功能不可用"+this);
    }

    @Override
    public List<SyncEntity> syncLately(Date lately) throws IOException {
        return m_Volume.syncLately(this, lately);
    }

    @Override
    public boolean isSystemStorage() {
        return "__system".equals(getNamespace());
    }

    @Override
    public Date getResyncTime(String nodeId) {
        return null;
    }

    @Override
    public Date setResyncTime(String nodeId, Date time) {
        throw new UnavailableException("该功能不可用"+this);
    }

    @Override
    public int resync(StorageSynchro synchro) {
        throw new UnavailableException("该功能不可用"+this);
    }

    public OssVolume getVolume() {
        return m_Volume;
    }

    @Override
    public String toString() {
        return '['+getName()+']'+m_Volume;
    }
}
