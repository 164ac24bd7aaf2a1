/*
 * Tests AnnotationMapper, which maps the annotated fields of a POJO into a Mapped record and back.
 * Round trips through RawMapped cover primitives, dates, arrays, nested objects, lists and
 * component lists. Other tests check copying between Mapped kinds, int16 lists, arrays read into
 * an Object field, constructor arguments and nested metadata collection. The last checks that the
 * mapper caches can be read while another thread adds mappers.
 */
package com.norsato.tern.annotation;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.MetadataSet;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.AbstractMapped;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.ext.GSetterMapper;
import com.norsato.tern.ext.RawMapped;
import com.norsato.tern.ext.SimpleMapperSet;

/** J3: map a POJO to and from a Mapped record through its annotations. */
class AnnotationMapperTest {

	public static class Address {
		@Resource String city;
	}

	public static class Person {
		/**
		 * The PersistenceId type marks id as the record key, which toMapped stores as
		 * raw.getKey().
		 */
		@Resource(type = PersistenceId.class) String id;
		/**
		 * Stored in the record under name, as the first assert shows.
		 */
		@Resource String m_Name;
		@Resource int age;
		@Resource long big;
		@Resource Date born;
		@Resource byte[] raw;
		@Resource int[] nums;
		@Resource List<String> tags;
		@Resource Address addr;
		@ResourceExt(component = Address.class) List<Address> addrs;
	}

	static Address address(String city) {
		Address a = new Address();
		a.city = city;
		return a;
	}

	@Test
	void roundTripThroughRawMapped() {
		Person p = new Person();
		p.id = "p1";
		p.m_Name = "Ann";
		p.age = 42;
		// 1L << 40 does not fit an int, so the value has to keep its long form.
		p.big = 1L << 40;
		p.born = new Date(1000);
		p.raw = new byte[] { 1, 2 };
		p.nums = new int[] { 3, 4 };
		p.addr = address("Oslo");

		AnnotationMapper<Person> mapper = AnnotationMapper.getInstance(Person.class);
		// The record is built from the mapper's own metadata, so each field has a slot.
		RawMapped raw = new RawMapped(mapper.getMetadata());
		mapper.toMapped(p, raw);
		assertEquals("Ann", raw.get("name").getString());
		assertEquals("p1", raw.getKey());
		Person q = mapper.fromMapped(raw);
		assertEquals(p.id, q.id);
		assertEquals(p.m_Name, q.m_Name);
		assertEquals(p.age, q.age);
		assertEquals(p.big, q.big);
		assertEquals(p.born, q.born);
		assertArrayEquals(p.raw, q.raw);
		assertArrayEquals(p.nums, q.nums);
		assertEquals("Oslo", q.addr.city);

		// lists become array records; @ResourceExt(component) maps each item with its own mapper
		p.tags = Arrays.asList("x", "y");
		p.addrs = Arrays.asList(address("Rome"), address("Kyiv"));
		// The same record is reused, and this second toMapped overwrites it with tags and addrs
		// set.
		mapper.toMapped(p, raw);
		q = mapper.fromMapped(raw);
		assertEquals(p.tags, q.tags);
		assertEquals("Kyiv", q.addrs.get(1).city);
	}

	/** A Mapped other than RawMapped, as a copyTo target. */
	static class Plain extends AbstractMapped {
		Plain(Metadata md) {
			super(md);
		}

		/**
		 * Children are created as Plain too, so nested lists land in the same Mapped kind.
		 */
		public Mapped createChildMapped(Metadata md) {
			return new Plain(md);
		}
	}

	@Test
	void rawMappedCopiesLists() {
		Person p = new Person();
		p.tags = Arrays.asList("x", "y");
		p.addrs = Arrays.asList(address("Rome"), address("Kyiv"));
		AnnotationMapper<Person> mapper = AnnotationMapper.getInstance(Person.class);
		RawMapped raw = new RawMapped(mapper.getMetadata());
		mapper.toMapped(p, raw);
		RawMapped from = new RawMapped(mapper.getMetadata());
		from.copyFrom(raw);
		RawMapped to = new RawMapped(mapper.getMetadata());
		RawMapped.valueOf(raw, "p2").copyTo(to);
		Plain plain = new Plain(mapper.getMetadata());
		raw.copyTo(plain);
		for (Mapped m : List.of(RawMapped.valueOf(raw, "p2"), from, to, plain)) {
			Person q = mapper.fromMapped(m);
			assertEquals(p.tags, q.tags);
			assertEquals("Kyiv", q.addrs.get(1).city);
		}
	}

	public static class Shorts {
		/**
		 * type = short[].class makes the list store as an int16 array, as the test asserts.
		 */
		@Resource(type = short[].class) List<Short> s;
	}

	static class ShortsMapper extends AbstractMapper<List<Short>> {
		ShortsMapper() {
			super(Metadata.valueOf("ShortList", Metaitem.valueOf(Metatype.ARRAY_INT16, "s")));
		}

		public void toMapped(List<Short> e, Mapped mm) {
			mm.put("s", toVariant(mm, e, Metatype.ARRAY_INT16));
		}

		public List<Short> fromMapped(Mapped mm) {
			return null;
		}
	}

	@Test
	void shortListsStayInt16() {
		Shorts o = new Shorts();
		o.s = Arrays.asList((short) 1, (short) -2);
		AnnotationMapper<Shorts> mapper = AnnotationMapper.getInstance(Shorts.class);
		RawMapped raw = new RawMapped(mapper.getMetadata());
		mapper.toMapped(o, raw);
		assertEquals(Metatype.ARRAY_INT16, raw.get("s").getType());
		assertArrayEquals(new short[] { 1, -2 }, raw.get("s").getArray((short[]) null));

		ShortsMapper m = new ShortsMapper();
		raw = new RawMapped(m.getMetadata());
		m.toMapped(o.s, raw);
		assertArrayEquals(new short[] { 1, -2 }, raw.get("s").getArray((short[]) null));
	}

	public static class Holder {
		@Resource Object any;
	}

	@Test
	void emptyArrayIntoPlainField() {
		AnnotationMapper<Holder> mapper = AnnotationMapper.getInstance(Holder.class);
		RawMapped raw = new RawMapped(mapper.getMetadata());
		// An empty array read into an Object field gives an empty Object[]; a null element keeps
		// it Object[], while all-String elements give String[].
		raw.put("any", Variant.arrayOf(Collections.emptyList()));
		assertEquals(0, ((Object[]) mapper.fromMapped(raw).any).length);
		raw.put("any", Variant.arrayOf(Arrays.asList(null, "a")));
		assertArrayEquals(new Object[] { null, "a" }, (Object[]) mapper.fromMapped(raw).any);
		raw.put("any", Variant.arrayOf(Arrays.asList("a", "b")));
		assertArrayEquals(new String[] { "a", "b" }, (String[]) mapper.fromMapped(raw).any);
	}

	public static class Sized {
		@Resource String name;
		/**
		 * -1 is the value the no-argument constructor leaves, so 5 in n proves that the int
		 * constructor ran.
		 */
		int n = -1;

		protected Sized() {
		}

		protected Sized(int n) {
			this.n = n;
		}
	}

	@Test
	void constructorParametersMayBePrimitive() {
		// 5 is passed boxed and must still match the int parameter of Sized(int).
		AnnotationMapper<Sized> mapper = AnnotationMapper.getInstance(Sized.class, null, 5);
		RawMapped raw = new RawMapped(mapper.getMetadata());
		raw.put("name", Variant.valueOf("s"));
		Sized s = mapper.fromMapped(raw);
		assertEquals(5, s.n);
		assertEquals("s", s.name);
	}

	@Test
	void plainLookupAfterParameterLookupUsesNoParameters() { // a mapper built with constructor parameters is not the cached default
		AnnotationMapper.getInstance(Sized.class, null, 5);
		RawMapped raw = new RawMapped(AnnotationMapper.getInstance(Sized.class).getMetadata());
		raw.put("name", Variant.valueOf("c"));
		// -1 shows that the cached default mapper built the object with no arguments, despite the
		// lookup with arguments above.
		assertEquals(-1, AnnotationMapper.getInstance(Sized.class).fromMapped(raw).n);
	}

	@Test
	void collectsNestedMetadata() {
		SimpleMapperSet set = new SimpleMapperSet();
		// Registering Address's mapper and cloning with this set lets fetchMetadatas find Address
		// as the one nested metadata.
		set.regsiter(AnnotationMapper.getInstance(Address.class), Address.class);
		AnnotationMapper<Person> mapper = AnnotationMapper.getInstance(Person.class).clone(set);
		MetadataSet collected = new MetadataSet();
		assertEquals(1, mapper.fetchMetadatas(collected, null));
		assertNotNull(collected.get("Address"));

		// a record with an unset slot
		RawMapped raw = new RawMapped(mapper.getMetadata());
		// addr holds an empty child record, whose metadata still counts once.
		raw.put("addr", Variant.valueOf(raw.createChildMapped(AnnotationMapper.getInstance(Address.class).getMetadata())));
		collected = new MetadataSet();
		assertEquals(1, raw.fetchMetadatas(collected));
	}

	/** Loads a fresh copy of the class, so each copy is a new key in the mapper cache. */
	static class CopyLoader extends ClassLoader {
		CopyLoader() {
			super(AnnotationMapperTest.class.getClassLoader());
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// Only Copied is defined anew; every other class comes from the parent, so each copy
			// sees the same Resource annotation and library classes.
			if (!name.equals(Copied.class.getName())) return super.loadClass(name, resolve);
			// Reads the class bytes from the parent's resources and defines them in this loader,
			// which gives a distinct Class each time.
			try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
				byte[] b = in.readAllBytes();
				return defineClass(name, b, 0, b.length);
			} catch (Exception e) {
				throw new ClassNotFoundException(name, e);
			}
		}
	}

	@Test
	void cacheScansAreSafeWhileMappersAreAdded() throws Exception {
		AnnotationMapper<Person> mapper = AnnotationMapper.getInstance(Person.class);
		GSetterMapper<Copied> gsetter = GSetterMapper.getInstance(Copied.class);
		AtomicReference<Throwable> failure = new AtomicReference<>();
		Thread adder = new Thread(() -> {
			try {
				// Stops early once the reader has failed.
				for (int i = 0; i < 1000 && failure.get() == null; i++) {
					Class<?> copy = new CopyLoader().loadClass(Copied.class.getName());
					AnnotationMapper.getInstance(copy);
					GSetterMapper.getInstance(copy);
				}
			} catch (Throwable t) {
				failure.compareAndSet(null, t);
			}
		});
		adder.start();
		try {
			while (adder.isAlive() && failure.get() == null) {
				// The name and type match nothing, so each lookup goes through the cache without a
				// hit.
				mapper.getAnontationMapper("NoSuchName");
				gsetter.getMapper(Metatype.NULL);
			}
		} catch (Throwable t) {
			failure.compareAndSet(null, t);
		}
		// join waits for the adder, so any failure it had is set before the check.
		adder.join();
		assertNull(failure.get());
	}
}

/** A top-level class, so that copies of it load in another class loader. */
class Copied {
	@Resource String v;

	protected Copied() {
	}

	public String getV() {
		return v;
	}

	public void setV(String v) {
		this.v = v;
	}
}
