/*
 * Maps an object to a single string item named "d" and back. toMapped stores the object's
 * toString, and fromMapped passes that string to the class's public constructor that takes one
 * String, found once by reflection when the mapper is built.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.exception.MappingException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * String映射器
 * 
 * @see Mapper
 * @see Metatype#STRING
 */
public class StringMapper<E> implements Mapper<E>
{
    final Constructor<E> m_Constructor;
    final Metadata m_Metadata;
    public StringMapper(Class<E> clazz) {
        this(clazz, clazz.getName());
    }
    public StringMapper(Class<E> clazz, String name) {
        // getConstructor finds only public constructors, so a missing or inaccessible one fails
        // here with IllegalArgumentException rather than at first use.
        try {
            m_Constructor = clazz.getConstructor(String.class);
        } catch(SecurityException e) {
            throw new IllegalArgumentException(clazz+" 未有合适的(String xx)构造方法", e);
        } catch(NoSuchMethodException e) {
            throw new IllegalArgumentException(clazz+" 未有合适的(String xx)构造方法", e);
        }
        // The metadata describes one STRING item "d", the key both mapping directions use; the
        // name defaults to the class's full name.
        m_Metadata = Metadata.valueOf(name, Metaitem.valueOf(Metatype.STRING, "d"));
    }
    
    @Override
    public E fromMapped(Mapped mapped) {
        Variant variant = mapped.get("d");
        // A mapped value without "d" maps to null.
        if(variant==null) return null;
        String str = variant.getString();
        variant = null;
        try {
            return m_Constructor.newInstance(str);
        } catch (InstantiationException e) {
            _Logger.error(m_Constructor+" 未能构造自："+str);
            throw new MappingException(e);
        } catch (IllegalAccessException e) {
            _Logger.error(m_Constructor+" 未能构造自："+str);
            throw new MappingException(e);
        } catch (InvocationTargetException e) {
            _Logger.error(m_Constructor+" 未能构造自："+str);
            // Wraps the exception the constructor itself threw, or the wrapper itself when it has
            // no cause.
            Throwable t = e.getCause();
            throw new MappingException(t==null?e:t);
        }
    }
    
    @Override
    public Metadata getMetadata() {
        return m_Metadata;
    }
    
    @Override
    public void toMapped(E object, Mapped mapped) {
        // A null object throws NullPointerException here.
        mapped.put("d", Variant.valueOf(object.toString()));
    }
}
