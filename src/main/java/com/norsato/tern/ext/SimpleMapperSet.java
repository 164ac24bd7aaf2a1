/*
 * Keeps a name-to-mapper registry using copy-on-write. Each change runs under the instance lock,
 * copies the current map, edits the copy and publishes it through the volatile field, so lookups
 * and name iteration take no lock and always see one complete map. Class-based registration stores
 * the mapper under the class's full name, and also under Metatype's simple name when that name is
 * still free; class lookup tries the same two keys in that order. onInit runs at the end of each
 * constructor, after any mappers passed in are registered.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metatype;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 简单映射器集
 * @see Mapper
 */
public class SimpleMapperSet implements MapperSet
{
    static final Logger _Logger = LoggerFactory.getLogger(MapperSet.class);
    /**
     * Starts as an immutable empty map; every map published later is a fresh HashMap that none of
     * the register or unregister methods changes afterwards.
     */
    volatile Map<String, Mapper<?>> m_Mappers = Collections.emptyMap();
    public SimpleMapperSet() {
        onInit();
    }
    public SimpleMapperSet(Mapper<?>... mappers) {
        for(Mapper<?> mapper: mappers) {
            regsiter(mapper);
        }
        onInit();
    }
    protected void onInit() {
    }
    public void regsiter(Mapper<?> mapper) {
        // Uses the name from the mapper's own metadata as its key.
        regsiter(mapper, mapper.getMetadata().getName());
    }
    @Override
    public <E> void regsiter(Mapper<? extends E> mapper, Class<E> clazz) {
        regsiter(mapper, clazz.getName());
        String sn = Metatype.getSimpleName(clazz);
        // An existing simple-name entry wins, so two classes sharing a simple name keep the first
        // registration there while both stay reachable by full name.
        if(getMapper(sn)==null) {
            regsiter(mapper, sn);
        }
    }
    @Override
    public synchronized void regsiter(Mapper<?> mapper, String name) {
        if(_Logger.isDebugEnabled()) {
            _Logger.debug("注册映射器{this:"+this+",name:"+name+",mapper:"+mapper+"}");
        }
        Mapper<?> old = m_Mappers.get(name);
        // Re-registering the same instance under the same name skips the copy; a different mapper
        // replaces the old one.
        if(old==mapper) return; //未作变化
        Map<String, Mapper<?>> newMappers = new HashMap<>(m_Mappers);
        newMappers.put(name, mapper);
        m_Mappers = newMappers;
    }
    @Override
    public synchronized void unregsiter(Mapper<?> mapper) {
        Map<String, Mapper<?>> newMappers = new HashMap<>(m_Mappers);
        // Removes every name that maps to this exact instance, compared by identity, so aliases
        // added by class registration go too.
        for(Iterator<Map.Entry<String, Mapper<?>>> it = newMappers.entrySet().iterator();it.hasNext();) {
            Map.Entry<String, Mapper<?>> entry = it.next();
            if(entry.getValue()==mapper) {
                it.remove();
                newMappers.remove(entry.getKey()); //去除所有
            }
        }
        m_Mappers = newMappers;
    }
    @Override
    public synchronized Mapper<?> unregsiter(String name) {
        Map<String, Mapper<?>> newMappers = new HashMap<>(m_Mappers);
        Mapper<?> m = newMappers.remove(name);
        m_Mappers = newMappers;
        return m;
    }
    @Override
    public Mapper<?> getMapper(String name) {
        return m_Mappers.get(name);
    }
    @SuppressWarnings("unchecked")
    @Override
    public <E> Mapper<E> getMapper(Class<E> clazz) {
        Mapper<?> mapper = m_Mappers.get(clazz.getName());
        if(mapper==null) {
            try {
                // A failure while computing the simple name is only logged at debug level, and the
                // lookup then yields null.
                mapper = m_Mappers.get(Metatype.getSimpleName(clazz));
            } catch(Throwable e) {
                if(_Logger.isDebugEnabled()) {
                    _Logger.debug(clazz.toString(), e);
                }
            }
        }
        return (Mapper<E>) mapper;
    }
    @Override
    public synchronized void regsiterAll(MapperSet mappers) {
        if(mappers==null) return;
        Map<String, Mapper<?>> newMappers = new HashMap<>(m_Mappers);
        // Other implementations are copied name by name through their iterator; another
        // SimpleMapperSet has its current map copied in one step. Either way incoming names
        // overwrite existing ones.
        if(!(mappers instanceof SimpleMapperSet)) {
            for(Iterator<String> names=mappers.getNames(); names.hasNext();) {
                final String name=names.next();
                final Mapper<?> mapper=mappers.getMapper(name);
                newMappers.put(name, mapper);
                if(_Logger.isDebugEnabled()) {
                    _Logger.debug("注册映射器{this:"+this+",name:"+name+",mapper:"+mapper+"}");
                }
            }
        } else {
            newMappers.putAll(((SimpleMapperSet)mappers).m_Mappers);
        }
        m_Mappers = newMappers;
    }
    @Override
    public Iterator<String> getNames() {
        return m_Mappers.keySet().iterator();
    }
}
