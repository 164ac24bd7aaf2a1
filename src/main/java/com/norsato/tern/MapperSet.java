/*
 * Interface for a registry of Mapper instances, which can be looked up by class or by name and
 * merged from another set.
 */
package com.norsato.tern;

import java.util.Iterator;

/**
 * 映射器集合.
 */
public interface MapperSet {

    public <E> void regsiter(Mapper<? extends E> m, Class<E> e);

    public void regsiter(Mapper<?> m, String name);

    public void regsiterAll(MapperSet ms);

    public void unregsiter(Mapper<?> m);

    public Mapper<?> unregsiter(String name);

    public Mapper<?> getMapper(String name);

    public <E> Mapper<E> getMapper(Class<E> c);

    public Iterator<String> getNames();
}
