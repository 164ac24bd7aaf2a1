/*
 * Describes one column as a Metatype plus a name. valueOf hands back the shared ID_INT, ID_STRING
 * or KEY constant for a matching pair, so those can be compared by identity. COMP_NAME gives the
 * case-insensitive name order that Metadata.BySortArray sorts and searches by.
 */
package com.norsato.tern;

import java.util.Comparator;

/**
 * 列描述.
 * <p>
 * 此对象也需类于数据库中的列描述!
 * </p>
 */
public class Metaitem {

    /**
     * Its name is null, so it must not be passed to COMP_NAME or to name-based lookups.
     */
    public static final Metaitem NONE = new Metaitem(Metatype.NULL, null);

    /**
     * Both id constants share the name "id" and differ only in type; valueOf tells them apart by
     * type.
     */
    public static final Metaitem ID_INT = new Metaitem(Metatype.INT32, "id");

    public static final Metaitem ID_STRING = new Metaitem(Metatype.STRING, "id");

    /**
     * Typed STRING, not Metatype.KEY, so Metadata.key() does not select it.
     */
    public static final Metaitem KEY = new Metaitem(Metatype.STRING, "__key");

    /** 默认的 id 类型 */
    public static final Metaitem ID = Metaitem.ID_INT;

    public static final Comparator<Metaitem> COMP_NAME = new Comparator<Metaitem>() {
        public int compare(Metaitem lhs, Metaitem rhs) {
            // The order ignores case, so "Name" and "name" compare as equal and their order after
            // sorting is not fixed.
            return lhs.name.compareToIgnoreCase(rhs.name);
        }
    };

    public static Metaitem valueOf(Metatype type, String name) {
        // Type is checked by identity, so an unregistered Metatype named "int32" yields a new
        // Metaitem, not ID_INT.
        if (ID_INT.type == type && ID_INT.name.equals(name))
            return ID_INT;
        else if (ID_STRING.type == type && ID_STRING.name.equals(name))
            return ID_STRING;
        if (KEY.type == type && KEY.name.equals(name))
            return KEY;
        else
            return new Metaitem(type, name);
    }

    public final Metatype type;

    public final String name;

    protected Metaitem(Metatype type, String name) {
        this.type = type;
        this.name = name;
    }

    public final Metatype getType() {
        return type;
    }

    public final String getName() {
        return name;
    }

    public String toString() {
        // Gives e.g. "int32 id", the item text Metadata.toString writes before ';'.
        return type.toString() + ' ' + name;
    }

    /**
     * Type is compared by name, so Metatype instances that are not registered and share a name
     * compare equal here.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof Metaitem) {
            final Metaitem other = (Metaitem) obj;
            if (getType().equals(other.getType()) && name.equals(other.getName())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
