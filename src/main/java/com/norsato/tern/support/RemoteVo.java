/*
 * Holds a value object with its version and an optional id, as returned by remote loads. Fields
 * are final and public, and id is null unless a constructor taking an id is used. unmodified()
 * hands out one shared all-null instance that marks an unchanged remote object.
 */
package com.norsato.tern.support;

import com.norsato.tern.UniteId;

import javax.annotation.Resource;

/**
 * 远程VO封装。
 */
public class RemoteVo<V> {
    @Resource
    final public V vo;
    @Resource
    final public String version;
    @Resource
    final public String id;

    /**
     * Leaves every field null.
     */
    protected RemoteVo() { vo=null;version=null;id=null;}

    public RemoteVo(V vo,String version){
        this.vo=vo;
        this.version=version;
        this.id=null;
    }

    public RemoteVo(String id, V vo,String version){
        this.id=id;
        this.vo=vo;
        this.version=version;
    }

    public RemoteVo(UniteId id,V vo,String version){
        // Stores only the string form of the UniteId; a null id throws NullPointerException.
        this.id=id.getId();
        this.vo=vo;
        this.version=version;
    }

    public V getVo() {
        return vo;
    }


    public String getVersion() {
        return version;
    }

    public String getId() { return  id; }

    /**
     * The one marker instance, with vo, version and id all null.
     */
    final static RemoteVo<Object> _unmodified=new RemoteVo<Object>(null,null);
    @SuppressWarnings("unchecked")
    public final static <V> RemoteVo<V> unmodified() {
        // The unchecked cast through the raw type lets the single instance serve any V, since it
        // holds no vo.
        return (RemoteVo<V>)(RemoteVo)_unmodified;
    }
}
