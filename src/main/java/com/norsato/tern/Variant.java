/*
 * Holds one typed value as a Metatype tag plus either a long (for INT16, INT32 and INT64) or an
 * object (strings, dates, bytes, doubles, arrays, nested variants). The valueOf factories take a
 * source value and a target Metatype. Each one builds the target form, returns a shared constant
 * for zero or empty input, or throws IllegalArgumentException for a pair it does not handle. The
 * typed getters read the stored field directly when the tag already matches. Otherwise they call
 * convert, which dispatches on the current tag back into the matching valueOf overload. All three
 * fields are final, so the shared constants can be handed out repeatedly.
 */
package com.norsato.tern;

import com.norsato.tern.util.Misc;
import com.norsato.tern.util.TimeUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;

/**
 * 可变类型参数
 */
@SuppressWarnings("unchecked")
public class Variant {

    /**
     * Tag that decides which of the two value fields is meaningful; every getter and every convert
     * branch tests it.
     */
    private final Metatype m_Type;

    /**
     * Holds the number for the INT16, INT32 and INT64 tags and stays 0 for every other tag.
     */
    private final long m_ValueLong;

    /**
     * Holds the value for non-integer tags (String, Date, byte[], Double, arrays, nested Variant,
     * Mapped). It is null for the integer tags and for the typed empty constants below.
     */
    private final Object m_ValueObject;

    /** NULL */
    public static final Variant _nil = new Variant(Metatype.NULL);

    public static final Variant NULL = _nil;

    /**
     * The typed empty constants carry a tag but no value, so getDate, getString or getBytes on
     * them return null.
     */
    public static final Variant _nilDate = new Variant(Metatype.DATE);

    public static final Variant _nilString = new Variant(Metatype.STRING);

    public static final Variant _nilBytes = new Variant(Metatype.BYTES);

    public static final Variant _nilVariant = new Variant(Metatype.VARIANT);

    /**
     * getInt on this constant yields 0 because its long field is 0.
     */
    public static final Variant _nilInt = new Variant(Metatype.INT32);

    /**
     * Returned for empty ID input, so getIdArray yields a zero-length array rather than null.
     */
    public static final Variant _nilIdArray = new Variant(Metatype.ARRAY_ID, new String[0]);

    public static final Variant _nilArray = new Variant(Metatype.ARRAY_NULL, Collections.EMPTY_LIST);

    /**
     * Shared zero constants that the numeric valueOf overloads return whenever the input is zero,
     * so each target type gets the same instance for zero.
     */
    public static final Variant SHORT_0 = new Variant(Metatype.INT16, 0L);

    public static final Variant INT_0 = new Variant(Metatype.INT32, 0L);

    public static final Variant INT_1 = new Variant(Metatype.INT32, 1L);

    public static final Variant LONG_0 = new Variant(Metatype.INT64, 0L);

    public static final Variant DOUBLE_0 = new Variant(Metatype.DOUBLE, Double.valueOf(0));

    /**
     * TRUE and FALSE hold INT32 1 and 0 but are distinct instances from INT_1 and INT_0, so
     * compare them by value, not by identity.
     */
    public static final Variant TRUE = new Variant(Metatype.INT32, 1L);

    public static final Variant FALSE = new Variant(Metatype.INT32, 0L);

    /**
     * Joins an ID array into one string in convert and splits a string into IDs in valueOf.
     */
    public static final char ID_SPEARATOR = ';';

    /**
     * String.split takes a regex, so the separator is passed in its escaped form.
     */
    public static final String ID_SPEARATOR_SPLIT = "\\" + ID_SPEARATOR;

    /**
     * Widens to int and reuses the int overload, so an INT16 target still gets its range check
     * there.
     */
    public static Variant valueOf(short val, final Metatype type) {
        return valueOf((int) val, type);
    }

    /**
     * Zero maps to the shared constants, and INT16 throws outside -32768..32767. DATE treats the
     * number as epoch milliseconds, and VARIANT wraps an INT32 variant. Any other target,
     * including array types, throws.
     */
    public static Variant valueOf(int val, final Metatype type) {
        if (type == null || Metatype.INT32 == type || Metatype.INT64 == type) {
            if (val == 0) {
                // A null type with zero gives INT_0, because null is not INT64.
                return Metatype.INT64 == type ? LONG_0 : INT_0;
            }
            return new Variant(null == type ? Metatype.INT32 : type, val);
        } else if (Metatype.INT16 == type) {
            if (val == 0) { return SHORT_0; }
            // Example: 40000 with INT16 throws here, while 300 is stored as a short in the long
            // field.
            if (val > Short.MAX_VALUE || val < Short.MIN_VALUE) { throw new IllegalArgumentException("转为int16数值溢出：" + val); }
            return new Variant(type, (short) val);
        } else if (Metatype.DOUBLE == type) {
            if (val == 0) { return DOUBLE_0; }
            return new Variant(type, Double.valueOf(val));
        } else if (Metatype.STRING == type || Metatype.KEY == type) {
            return new Variant(type, String.valueOf(val));
        } else if (Metatype.DATE == type) {
            return new Variant(type, new Date(val));
        } else if (Metatype.VARIANT == type) {
            return new Variant(type, new Variant(Metatype.INT32, val));
        } else {
            throw new IllegalArgumentException("不能兼容类型：" + Metatype.INT32 + " => " + type.getName());
        }
    }

    /**
     * Mirrors the int overload, but INT32 and INT16 targets are range checked first: 3000000000L
     * to INT32 throws, while 5L becomes INT32 5. DOUBLE has no zero shortcut here, so 0L gives a
     * new DOUBLE 0.0 variant rather than DOUBLE_0.
     */
    public static Variant valueOf(long val, final Metatype type) {
        if (type == null || Metatype.INT64 == type) {
            if (0 == val) { return LONG_0; }
            return new Variant(null == type ? Metatype.INT64 : type, val);
        } else if (Metatype.INT32 == type) {
            if (0 == val) {
                return INT_0;
            } else if (val > Integer.MAX_VALUE || val < Integer.MIN_VALUE) { throw new IllegalArgumentException(
                    "int数值溢出：" + val); }

            return new Variant(type, (int) val);
        } else if (Metatype.INT16 == type) {
            if (0 == val) {
                return SHORT_0;
            } else if (val > Short.MAX_VALUE || val < Short.MIN_VALUE) { throw new IllegalArgumentException(
                    "short数值溢出：" + val); }
            return new Variant(type, (short) val);
        } else if (Metatype.STRING == type || Metatype.KEY == type) {
            return new Variant(type, String.valueOf(val));
        } else if (Metatype.DOUBLE == type) {
            return new Variant(type, Double.valueOf(val));
        } else if (Metatype.DATE == type) {
            return new Variant(type, new Date(val));
        } else if (Metatype.VARIANT == type) {
            return new Variant(type, new Variant(Metatype.INT64, val));
        } else {
            throw new IllegalArgumentException("不能兼容类型：" + Metatype.INT64 + " => " + type.getName());
        }
    }

    /**
     * For integer targets the double must be exact. It is narrowed and kept only if it compares
     * equal to the original; otherwise control drops to the throw at the end.
     */
    public static Variant valueOf(final Double val, final Metatype type) {
        if (type == null || Metatype.DOUBLE == type) {
            // Both null and 0.0 return DOUBLE_0, and so does -0.0, since -0.0 == 0 is true.
            if (val == null || val.doubleValue() == 0) {
                return DOUBLE_0;
            } else {
                return new Variant(null == type ? Metatype.DOUBLE : type, val);
            }
        } else if (Metatype.STRING == type) {
            return new Variant(type, val.toString());
        } else if (Metatype.INT32 == type) {
            final int v = val.intValue();
            // 2.0 narrows to 2 and matches, while 2.5 narrows to 2, fails the check and reaches
            // the throw.
            if (val.doubleValue() == v) { return new Variant(type, v); }
        } else if (Metatype.INT64 == type) {
            final long v = val.longValue();
            if (val.doubleValue() == v) { return new Variant(type, v); }
        } else if (Metatype.INT16 == type) {
            final short v = val.shortValue();
            // shortValue narrows through int, so 70000.0 becomes 4464, which differs from the
            // original and throws.
            if (val.doubleValue() == v) { return new Variant(type, v); }
        } else if (Metatype.VARIANT == type) {
            return new Variant(type, new Variant(Metatype.DOUBLE, val));
        }
        throw new IllegalArgumentException("不能转换类型：" + Metatype.DOUBLE + "(" + val + ") => " + type.getName());
    }

    /**
     * Null or empty text maps to _nilString, _nilIdArray or the zero constant of each numeric
     * target. Non-numeric text for numeric targets throws NumberFormatException, a subclass of
     * IllegalArgumentException.
     */
    public static Variant valueOf(final String val, Metatype type) {
        if (type == null || Metatype.STRING.equals(type)) {
            if (val == null || val.length() == 0) {
                return _nilString;
            } else {
                return new Variant(null == type ? Metatype.STRING : type, val);
            }
        } else if (Metatype.INT16 == type || Metatype.INT32 == type) {
            // INT16 goes through parseInt and the int overload, so "40000" parses but then fails
            // the int16 range check.
            if (val == null || val.length() == 0) { return Metatype.INT16 == type ? SHORT_0 : INT_0; }
            // Integer.parseInt throws NumberFormatException on non-numeric text.
            return valueOf(Integer.parseInt(val), type);
        } else if (Metatype.INT64 == type) {
            if (val == null || val.length() == 0) { return LONG_0; }
            // Long.parseLong rejects text such as "12a" or "1.5".
            return new Variant(type, Long.parseLong(val));
        } else if (Metatype.DOUBLE == type) {
            if (val == null || val.length() == 0) {
                return DOUBLE_0;
            } else {
                // Accepts any text Double.parseDouble accepts; for example "1e3" gives 1000.0.
                return new Variant(type, Double.valueOf(Double.parseDouble(val)));
            }
        } else if (Metatype.DATE == type) {
            // Null and empty text are passed to TimeUtil.parseDate as well; there is no empty
            // shortcut for this target.
            return new Variant(type, TimeUtil.parseDate(val));
        } else if (Metatype.VARIANT == type) {
            return new Variant(type, new Variant(Metatype.STRING, val));
        } else if (Metatype.ARRAY_ID == type) {
            if (val == null || val.length() == 0) return _nilIdArray;
            // String.split drops trailing empty pieces, so "a;b;" gives ["a","b"], while "a;;b"
            // keeps the empty middle element.
            String[] ids = val.split(ID_SPEARATOR_SPLIT);
            return new Variant(type, ids);
        } else if (Metatype.ID == type || Metatype.KEY == type) {
            // The result is tagged STRING, not the requested ID or KEY, so getType on it reports
            // STRING.
            return new Variant(Metatype.STRING, val);
        } else {
            throw new IllegalArgumentException("不能兼容类型：" + Metatype.STRING + " => " + type.getName());
        }
    }

    /**
     * A DATE or null target keeps even a null date, in a new variant, where the other overloads
     * return shared constants for empty input.
     */
    public static Variant valueOf(final Date val, Metatype type) {
        if (type == null || Metatype.DATE == type) {
            return new Variant(null == type ? Metatype.DATE : type, val);
        } else if (Metatype.STRING == type) {
            if (val == null) {
                return _nilString;
            } else {
                // The text format is whatever TimeUtil.formatCompactGMT produces; the reverse path
                // in the String overload uses TimeUtil.parseDate.
                return new Variant(type, TimeUtil.formatCompactGMT(val));
            }
        } else if (Metatype.VARIANT == type) {
            return new Variant(type, new Variant(Metatype.DATE, val));
        } else {
            throw new IllegalArgumentException("不能兼容类型：" + Metatype.DATE + " => " + type.getName());
        }
    }

    /**
     * Null or zero-length arrays give _nilBytes or _nilString. For a non-empty BYTES target, the
     * array reference passed in is what gets stored.
     */
    public static Variant valueOf(byte[] val, Metatype type) {
        if (type == null || Metatype.BYTES == type) {
            if (val == null || val.length == 0) {
                return _nilBytes;
            } else {
                return new Variant(null == type ? Metatype.BYTES : type, val);
            }
        } else if (Metatype.STRING == type) {
            if (val == null || val.length == 0) {
                return _nilString;
            } else {
                return new Variant(type, Misc.toString(val));
            }
        } else if (Metatype.VARIANT == type) {
            return new Variant(type, new Variant(Metatype.BYTES, val));
        } else {
            throw new IllegalArgumentException("不能兼容类型：" + Metatype.BYTES + " => " + type.getName());
        }
    }

    /**
     * Null input picks a typed empty constant by target: INT64, DOUBLE and all others fall back to
     * _nil. Boxed values are unboxed and routed to the overload for their class. A Variant
     * argument is wrapped as VARIANT whatever type was asked, and any unlisted class is stored as
     * is under the given type, with no check that they match.
     */
    public static Variant valueOf(Object val, Metatype type) {
        if (val == null) {
            if (Metatype.STRING == type) {
                return _nilString;
            } else if (Metatype.INT16 == type || Metatype.INT32 == type) {
                return _nilInt;
            } else if (Metatype.DATE == type) {
                return _nilDate;
            } else if (Metatype.BYTES == type) {
                return _nilBytes;
            } else if (Metatype.VARIANT == type) {
                return _nilVariant;
            } else {
                // Example: null with INT64 gives _nil. getLong on it converts NULL to INT64, gets
                // _nil again and returns 0.
                return _nil;
            }
        }
        if (Integer.class.isInstance(val)) {
            return valueOf(((Integer) val).intValue(), type);
        } else if (String.class.isInstance(val)) {
            return valueOf((String) val, type);
        } else if (Date.class.isInstance(val)) {
            return valueOf((Date) val, type);
        } else if (Short.class.isInstance(val)) {
            return valueOf(((Short) val).shortValue(), type);
        } else if (byte[].class.isInstance(val)) {
            return valueOf((byte[]) val, type);
        } else if (Double.class.isInstance(val)) {
            return valueOf((Double) val, type);
        } else if (Long.class.isInstance(val)) {
            return valueOf(((Long) val).longValue(), type);
        } else if (Variant.class.isInstance(val)) {
            return new Variant(Metatype.VARIANT, (Variant) val);
        }
        return new Variant(type, val);
    }

    /**
     * Booleans are stored as INT32 1 or 0.
     */
    public static Variant valueOf(boolean val) {
        return val ? TRUE : FALSE;
    }

    /**
     * The single-argument forms fix the target to the argument's natural type.
     */
    public static Variant valueOf(final short val) {
        return valueOf(val, Metatype.INT16);
    }

    public static Variant valueOf(final int val) {
        return valueOf(val, Metatype.INT32);
    }

    public static Variant valueOf(final String val) {
        return valueOf(val, Metatype.STRING);
    }

    public static Variant valueOf(final Date val) {
        return valueOf(val, Metatype.DATE);
    }

    public static Variant valueOf(final byte[] val) {
        return valueOf(val, Metatype.BYTES);
    }

    public static Variant valueOf(final long val) {
        return valueOf(val, Metatype.INT64);
    }

    public static Variant valueOf(final Double val) {
        return valueOf(val, Metatype.DOUBLE);
    }

    /**
     * No convert branch handles MAPPED, so converting this variant to any other tag throws.
     */
    public static Variant valueOf(final Mapped val) {
        return new Variant(Metatype.MAPPED, val);
    }

    /**
     * Classifies an array by its exact class. byte[] becomes BYTES; short[], int[], long[],
     * String[] and Date[] get their ARRAY_ tags; any other object array becomes ARRAY. float[],
     * double[], char[] and boolean[] throw, and null gives _nil.
     */
    public static Variant arrayOf(Object val) {
        if (val == null) return _nil;
        Class<?> cla = val.getClass();
        if (Collection.class.isInstance(val)) {
            // A collection is replaced by its toArray() result, so it is classified by that
            // array's class rather than by its element type.
            val = ((Collection) val).toArray();
            cla = val.getClass();
        }
        // A non-array, non-collection input such as a plain String throws here.
        if (!cla.isArray()) { throw new IllegalArgumentException(cla + " 参数不是数组类型"); }
        // 尽量必须数组类型:
        if (byte[].class == cla) {
            return new Variant(Metatype.BYTES, (byte[]) val);
        } else {
            Metatype type;
            if (short[].class == cla) {
                type = Metatype.ARRAY_INT16;
            } else if (int[].class == cla) {
                type = Metatype.ARRAY_INT32;
            } else if (long[].class == cla) {
                type = Metatype.ARRAY_INT64;
            } else if (String[].class == cla) {
                type = Metatype.ARRAY_STRING;
            } else if (Date[].class == cla) {
                type = Metatype.ARRAY_DATE;
            } else if (Object[].class.isAssignableFrom(cla)) {
                type = Metatype.ARRAY;
            } else {
                throw new IllegalArgumentException("不支持的数组类型：" + val.getClass());
            }
            return new Variant(type, val);
        }
    }

    /**
     * The private constructors store the fields without validation; the factories pick the one
     * that fills the field matching the tag.
     */
    private Variant(Metatype type) {
        m_Type = type;
        m_ValueObject = null;
        m_ValueLong = 0;
    }

    private Variant(Metatype type, Object val) {
        m_Type = type;
        m_ValueObject = val;
        m_ValueLong = 0;
    }

    /**
     * Integer tags must use this constructor, because the (type, Object) form leaves m_ValueLong
     * at 0. Java resolves int and short arguments here by widening rather than boxing.
     */
    private Variant(Metatype type, long val) {
        m_Type = type;
        m_ValueObject = null;
        m_ValueLong = val;
    }

    /**
     * Infers the tag from the runtime class; isAny decides whether an unrecognized class is kept
     * as OBJECT or rejected.
     */
    public Variant(Object val, boolean isAny) {
        if (val == null) {
            m_Type = Metatype.NULL;
            m_ValueLong = 0;
            m_ValueObject = null;
        } else if (Integer.class.isInstance(val)) {
            m_Type = Metatype.INT32;
            m_ValueLong = ((Integer) val).intValue();
            m_ValueObject = null;
        } else if (Long.class.isInstance(val)) {
            m_ValueLong = ((Long) val).longValue();
            m_ValueObject = null;
            // Longs within int range are tagged INT32. The lower bound is -Integer.MAX_VALUE, so
            // Integer.MIN_VALUE itself is tagged INT64.
            if (m_ValueLong > Integer.MAX_VALUE || m_ValueLong < -Integer.MAX_VALUE) {
                m_Type = Metatype.INT64;
            } else {
                m_Type = Metatype.INT32;
            }
        } else if (String.class.isInstance(val)) {
            m_Type = Metatype.STRING;
            m_ValueObject = (String) val;
            m_ValueLong = 0;
        } else if (Date.class.isInstance(val)) {
            m_Type = Metatype.DATE;
            m_ValueObject = (Date) val;
            m_ValueLong = 0;
        } else if (byte[].class.isInstance(val)) {
            m_Type = Metatype.BYTES;
            m_ValueObject = (byte[]) val;
            m_ValueLong = 0;
        } else if (Double.class.isInstance(val)) {
            m_Type = Metatype.DOUBLE;
            m_ValueObject = (Double) val;
            m_ValueLong = 0;
        } else if (Variant.class.isInstance(val)) {
            m_Type = Metatype.VARIANT;
            m_ValueObject = (Variant) val;
            m_ValueLong = 0;
        } else {
            // Short, Mapped and arrays other than byte[] are not in the chain above, so they also
            // end up here.
            if (isAny) {
                m_Type = Metatype.OBJECT;
                m_ValueObject = val;
                m_ValueLong = 0;
            } else {
                throw new IllegalArgumentException("不能兼容性的类型（只支持基本类型）：" + val.getClass().getName());
            }
        }
    }

    public Metatype getType() {
        return m_Type;
    }

    /**
     * INT16 is returned directly, INT32 and INT64 are range checked, and other tags go through
     * convert; for example, STRING "12" converts to INT16 12.
     */
    public short getShort() {
        if (m_Type == Metatype.INT16) {
            return (short) m_ValueLong;
        } else if (m_Type == Metatype.INT32 || m_Type == Metatype.INT64) {
            if (m_ValueLong <= Short.MAX_VALUE && m_ValueLong >= Short.MIN_VALUE) {
                return (short) m_ValueLong;
            } else {
                throw new IllegalArgumentException("short数值溢出：" + m_ValueLong);
            }
        }
        // A NULL variant converts to _nilInt here, giving 0.
        return (short) convert(Metatype.INT16).m_ValueLong;
    }

    /**
     * INT16 and INT32 read the long field directly and INT64 is range checked. A DOUBLE succeeds
     * only for whole numbers such as 3.0.
     */
    public int getInt() {
        if (m_Type != Metatype.INT16 && m_Type != Metatype.INT32) {
            if (m_Type == Metatype.INT64) {
                if (m_ValueLong <= Integer.MAX_VALUE && m_ValueLong >= Integer.MIN_VALUE) {
                    return (int) m_ValueLong;
                } else {
                    throw new IllegalArgumentException("int数值溢出：" + m_ValueLong);
                }
            }
            return (int) convert(Metatype.INT32).m_ValueLong;
        } else {
            return (int) m_ValueLong;
        }
    }

    /**
     * All three integer tags are returned as stored; a long holds each of them without a range
     * check.
     */
    public long getLong() {
        if (m_Type == Metatype.INT16 || m_Type == Metatype.INT32 || m_Type == Metatype.INT64) { return m_ValueLong; }
        return convert(Metatype.INT64).m_ValueLong;
    }

    public double getDouble() {
        if (m_Type == Metatype.DOUBLE) {
            return ((Double) (m_ValueObject)).doubleValue();
        }
        // NULL converts to _nil, whose object field is null, so the result is 0 rather than an
        // exception.
        final Object converted = convert(Metatype.DOUBLE).m_ValueObject;
        return converted == null ? 0 : ((Double) converted).doubleValue();
    }

    /**
     * STRING goes through TimeUtil.parseDate, and INT32 or INT64 values are taken as epoch
     * milliseconds.
     */
    public Date getDate() {
        if (m_Type == Metatype.DATE) return (Date) m_ValueObject;
        return (Date) convert(Metatype.DATE).m_ValueObject;
    }

    /**
     * Example: INT32 42 converts to "42", and ARRAY_ID ["a","b"] joins to "a;b".
     */
    public String getString() {
        if (Metatype.STRING.equals(m_Type)) {
            return (String) m_ValueObject;
        } else {
            return (String) convert(Metatype.STRING).m_ValueObject;
        }
    }

    /**
     * Apart from BYTES, only a NULL source converts, yielding null; every other tag throws in
     * convert or valueOf.
     */
    public byte[] getBytes() {
        if (m_Type == Metatype.BYTES) {
            return (byte[]) m_ValueObject;
        } else {
            return (byte[]) convert(Metatype.BYTES).m_ValueObject;
        }
    }

    /**
     * Integer tags return a boxed Integer, Short or Long built from the long field, and NULL
     * yields null. DOUBLE, arrays, MAPPED and OBJECT fall into the final branch and return the
     * object field.
     */
    public Object getObject() {
        if (Metatype.INT32 == m_Type) {
            return (int) m_ValueLong;
        } else if (Metatype.INT16 == m_Type) {
            return (short) m_ValueLong;
        } else if (Metatype.STRING == m_Type) {
            return m_ValueObject;
        } else if (Metatype.DATE == m_Type) {
            return m_ValueObject;
        } else if (Metatype.BYTES == m_Type) {
            return m_ValueObject;
        } else if (Metatype.INT64 == m_Type) {
            return m_ValueLong;
        } else if (Metatype.VARIANT == m_Type) {
            return m_ValueObject;
        } else if (Metatype.NULL == m_Type) {
            return null;
        } else {
            return m_ValueObject;
        }
    }

    /**
     * With a null argument the stored array itself is returned. Otherwise the first a.length
     * elements are copied into a, so a must not be longer than the stored array or
     * System.arraycopy throws IndexOutOfBoundsException.
     */
    public <E> E[] getArray(E[] a) {
        if (a == null) return (E[]) m_ValueObject;
        System.arraycopy(m_ValueObject, 0, a, 0, a.length);
        return a;
    }

    /**
     * Same contract as the generic form; arraycopy throws ArrayStoreException if the stored array
     * is not an int[].
     */
    public int[] getArray(int[] a) {
        if (a == null) return (int[]) m_ValueObject;
        System.arraycopy(m_ValueObject, 0, a, 0, a.length);
        return a;
    }

    public short[] getArray(short[] a) {
        if (a == null) return (short[]) m_ValueObject;
        System.arraycopy(m_ValueObject, 0, a, 0, a.length);
        return a;
    }

    public long[] getArray(long[] a) {
        if (a == null) return (long[]) m_ValueObject;
        System.arraycopy(m_ValueObject, 0, a, 0, a.length);
        return a;
    }

    /**
     * A STRING source is split on ';' through convert. A NULL variant yields null (via _nil),
     * while an empty ARRAY gives an empty array.
     */
    public String[] getIdArray() {
        if (Metatype.ARRAY_STRING == m_Type || Metatype.ARRAY_ID == m_Type) {
            return (String[]) m_ValueObject;
        } else {
            return (String[]) convert(Metatype.ARRAY_ID).m_ValueObject;
        }
    }

    /**
     * A matching tag returns this. Otherwise the source tag selects the valueOf overload, and the
     * target is passed along. The scalar source branches come first, so the ARRAY_ID branches
     * further down only see non-scalar sources.
     */
    public Variant convert(final Metatype type) {
        if (type == m_Type) return this;
        if (m_Type == Metatype.INT16 || m_Type == Metatype.INT32) {
            return valueOf((int) m_ValueLong, type);
        } else if (Metatype.INT64 == m_Type) {
            return valueOf(m_ValueLong, type);
        } else if (Metatype.STRING == m_Type) {
            return valueOf((String) m_ValueObject, type);
        } else if (Metatype.DATE == m_Type) {
            return valueOf((Date) m_ValueObject, type);
        } else if (Metatype.BYTES == m_Type) {
            return valueOf((byte[]) m_ValueObject, type);
        } else if (Metatype.NULL == m_Type) {
            // A NULL source becomes the typed empty constant that valueOf(Object, Metatype) picks
            // for the target.
            return valueOf((Object) null, type);
        } else if (Metatype.DOUBLE == m_Type) {
            return valueOf((Double) m_ValueObject, type);
        } else if (Metatype.ARRAY_ID == m_Type && Metatype.STRING == type) {
            final String[] ss = (String[]) m_ValueObject;
            if (ss == null || ss.length == 0) {
                return _nilString;
            } else if (1 == ss.length) {
                return valueOf(ss[0], type);
            } else {
                // Example: ["a","b","c"] becomes "a;b;c"; the builder is presized at 12 characters
                // per ID.
                final StringBuilder sb = new StringBuilder(ss.length * 12);
                sb.append(ss[0]);
                for (int i = 1; i < ss.length; i++) {
                    sb.append(ID_SPEARATOR);
                    sb.append(ss[i]);
                }
                return valueOf(sb.toString(), type);
            }
        } else if (Metatype.STRING == m_Type && Metatype.ARRAY_ID == type) {
            return valueOf((String) m_ValueObject, type);
        } else if (Metatype.ARRAY_ID == type) {
            if (Metatype.ARRAY_STRING == m_Type) {
                // The ARRAY_STRING array is relabelled as ARRAY_ID and shares the same array.
                return new Variant(type, m_ValueObject);
            } else {
                // Only a null or zero-length object array maps to _nilIdArray; a non-empty ARRAY
                // falls through to the exception below.
                if (m_ValueObject == null || (m_ValueObject.getClass().isArray() && ((Object[]) m_ValueObject).length == 0)) { return _nilIdArray; }
            }
        }

        // Every unhandled pair ends here, for example VARIANT, MAPPED or OBJECT sources converted
        // to another tag.
        throw new IllegalArgumentException("未能支持的类型转换：" + m_Type.getName() + " => " + type.getName());
    }

    public boolean isArray() {
        // True for ARRAY and for whatever Metatype reports as a base array type.
        if (Metatype.ARRAY == m_Type || isBaseArray()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isBaseArray() {
        return m_Type.isBaseArrayType();
    }

    public boolean isBaseType() {
        return m_Type.isBaseType();
    }

    public boolean isNull() {
        // Only the NULL tag counts; typed empty constants such as _nilString return false even
        // though they hold no value.
        if (Metatype.NULL == m_Type) {
            return true;
        } else {
            return false;
        }
    }

    @Override public String toString() {
        // Example: INT32 5 prints the tag's toString, a space, then 5.
        return m_Type.toString() + ' ' + getObject();
    }

    public static String getString(Variant variant) {
        // A null variant gives null instead of a NullPointerException.
        if (variant == null) return null;
        return variant.getString();
    }

    public static void main(String[] args) {
        // 2.0 converts to INT32 2 and prints. 2.12 then fails the exactness check in
        // valueOf(Double, Metatype) and throws IllegalArgumentException, which ends main.
        Variant var = valueOf(Double.valueOf(2.0));
        System.out.println(var.convert(Metatype.INT32));

        var = valueOf(Double.valueOf(2.12));
        System.out.println(var.convert(Metatype.INT32));
    }
}
