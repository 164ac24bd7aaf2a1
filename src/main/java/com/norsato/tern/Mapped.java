/*
 * Interface for a record that holds named Variant values described by a Metadata. It also carries
 * a key, a version, a name, an upper Mapped and named object references. createChildMapped makes a
 * nested record for another Metadata.
 */
package com.norsato.tern;

import java.util.Collection;

/**
 * 把列表描述和业务对象联系起来.
 * <p>
 * 它相当于Map,但实现更高效的方式。
 * </p>
 */
public interface Mapped {

	/** 返回列描述，或者又称的和数据库实体的映射，或者称为实体的描述 */
    public Metadata getMetadata();

    public String getVersion();

    public String getKey();

    public Variant get(String name);

    public Variant put(String name, Variant value);

    public Collection<Variant> properties();

    /**
     * 为一个子类创建一个实例.
     */
    public Mapped createChildMapped(Metadata metadata);

    public String getName();

    public Mapped getUpper();

    public Object getReference(String name);

    /**
     * 创建一个引用对象.
     */
    public String setReference(String name, Object reference);
    
}
