/*
 * Round-trips object graphs and plain values through Packer/Unpacker over
 * HexSerializer/HexUnserializer. AnnotationMapper maps the @Resource fields, and ResourceExt names
 * the element class of a list of objects. The tests cover a mapper found through a registered
 * mapper set, a mapper passed to each call, several objects in one commit fetched by item name,
 * and low-level values read back in the order they were written.
 */
package com.norsato.tern.serialize;

import static org.junit.jupiter.api.Assertions.*;

import com.norsato.tern.annotation.AnnotationMapper;
import com.norsato.tern.annotation.ResourceExt;
import com.norsato.tern.ext.SimpleMapperSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;

/**
 * J6: object graphs through Packer/Unpacker over HexSerializer/HexUnserializer.
 */
class SerializeTest {

	public static class Address {
		@Resource String city;
	}

	public static class Person {
		@Resource String m_Name;
		@Resource int age;
		@Resource long big;
		@Resource Date born;
		@Resource byte[] raw;
		@Resource int[] nums;
		@Resource List<String> tags;
		@Resource Address addr;
		/**
		 * ResourceExt gives Address as the element class, so each list item is packed and unpacked
		 * as an Address.
		 */
		@ResourceExt(component = Address.class) List<Address> addrs;
	}

	public static class Sheet {
		@Resource Double score;
		@Resource List<int[]> rows;
	}

	@Test
	void packAndUnpackPerson() throws Exception {
		AnnotationMapper<Person> mapper = AnnotationMapper.getInstance(Person.class);
		SimpleMapperSet ms = new SimpleMapperSet();
		// The method name is spelled "regsiter" as it stands. Registering the mapper for Person
		// lets push and get work without passing a mapper.
		ms.regsiter(mapper, Person.class);

		Person p = new Person();
		p.m_Name = "张三😊"; // the emoji comes back whole
		p.age = 42;
		// The value needs more than 32 bits, so it checks the long path.
		p.big = 0x123456789AL;
		p.born = new Date(1234567890123L);
		p.raw = new byte[] { 0, (byte) 255, 7 };
		p.nums = new int[] { 1, -1, Integer.MAX_VALUE };
		p.tags = Arrays.asList("a", "中文");
		p.addr = new Address();
		p.addr.city = "北京";
		Address a2 = new Address();
		a2.city = "上海";
		p.addrs = Arrays.asList(a2);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Packer packer = Packer.getInstance(ms);
		packer.begin(new HexSerializer(out));
		packer.push(p);
		packer.commit();

		Unpacker unpacker = Unpacker.getInstance(ms);
		assertTrue(unpacker.begin(new HexUnserializer(new ByteArrayInputStream(out.toByteArray()))));
		Person q = unpacker.get();
		unpacker.commit();

		assertEquals(p.m_Name, q.m_Name);
		assertEquals(p.age, q.age);
		assertEquals(p.big, q.big);
		assertEquals(p.born, q.born);
		assertArrayEquals(p.raw, q.raw);
		assertArrayEquals(p.nums, q.nums);
		assertEquals(p.tags, q.tags);
		assertEquals("北京", q.addr.city);
		assertEquals(1, q.addrs.size());
		assertEquals("上海", q.addrs.get(0).city);
	}

	@Test
	void nullDoubleAndListOfArrays() throws Exception {
		AnnotationMapper<Sheet> mapper = AnnotationMapper.getInstance(Sheet.class);
		Sheet s = new Sheet();
		// score stays null so the test can check how a null Double reads back.
		s.rows = Arrays.asList(new int[] { 5, 6 });

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// No mapper set here, so each push and get below gets the mapper passed in.
		Packer packer = Packer.getInstance();
		packer.begin(new HexSerializer(out));
		packer.push(s, mapper);
		packer.commit();

		Unpacker unpacker = Unpacker.getInstance();
		// a null Double and an "array.int32" value read back
		assertTrue(unpacker.begin(new HexUnserializer(new ByteArrayInputStream(out.toByteArray()))));
		Sheet t = unpacker.get(mapper);
		// 'N' reads as 0 for every number, as readInt32 does
		assertEquals(0.0, t.score);
		assertEquals(1, t.rows.size());
		assertArrayEquals(new int[] { 5, 6 }, t.rows.get(0));
	}

	@Test
	void twoObjectsInOneCommit() throws Exception {
		AnnotationMapper<Person> pm = AnnotationMapper.getInstance(Person.class);
		AnnotationMapper<Address> am = AnnotationMapper.getInstance(Address.class);
		Person p = new Person();
		p.m_Name = "Ann";

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Packer packer = Packer.getInstance();
		packer.begin(new HexSerializer(out));
		packer.push(p, pm);
		for (int i = 1; i <= 10; i++) { // items "0".."10", so a name-sorted root would put "10" before "2"
			Address a = new Address();
			a.city = "c" + i;
			packer.push(a, am);
		}
		packer.commit(); // the objects were written bare under the "TERN1.0" root

		Unpacker unpacker = Unpacker.getInstance();
		assertTrue(unpacker.begin(new HexUnserializer(new ByteArrayInputStream(out.toByteArray()))));
		// Items are named by push order: the person is "0" and the ten addresses are "1" to "10".
		assertEquals("Ann", unpacker.get("0", pm).m_Name);
		for (int i = 1; i <= 10; i++) {
			assertEquals("c" + i, unpacker.get(String.valueOf(i), am).city);
		}
	}

	@Test
	void lowLevelValues() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 700; i++) {
			sb.append("中😊");
		}
		String longText = sb.toString(); // over the 2048-byte buffer, so the length is counted ahead
		byte[] bytes = { 9, 0, (byte) 255, 1 };

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HexSerializer ser = new HexSerializer(out);
		ser.write(0);
		ser.write(-1);
		// This value is one above Integer.MAX_VALUE, so it does not fit in 32 bits.
		ser.write(0x80000000L);
		// Long.MIN_VALUE checks the most negative 64-bit value.
		ser.write(Long.MIN_VALUE);
		ser.write("abc");
		ser.write("中文\u07FF"); // U+07FF takes 2 bytes
		ser.write(longText);
		ser.write(bytes, 2, 2); // an offset as large as the count
		ser.write(2.5);
		ser.write(new ByteArrayInputStream(new byte[] { 1, 2, (byte) 0xAB }));
		ser.write(7);

		HexUnserializer in = new HexUnserializer(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(0, in.readInt32());
		assertEquals(-1, in.readInt32());
		assertEquals(0x80000000L, in.readInt64());
		assertEquals(Long.MIN_VALUE, in.readInt64());
		assertEquals("abc", in.readString());
		assertEquals("中文\u07FF", in.readString());
		assertEquals(longText, in.readString());
		// Only the two bytes written from offset 2 come back.
		assertArrayEquals(new byte[] { (byte) 255, 1 }, in.readBytes());
		assertEquals(2.5, in.readDouble());
		InputStream stream = in.readStream(); // gave the hex text, and read on past its end
		assertArrayEquals(new byte[] { 1, 2, (byte) 0xAB }, stream.readAllBytes());
		assertEquals(-1, stream.read());
		assertEquals(7, in.readInt32());
		// isEor is true once the last value written has been read.
		assertTrue(in.isEor());
	}
}
