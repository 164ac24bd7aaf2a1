/*
 * Registers an annotation mapper in a SimpleMapperSet, finds it by class and by simple name, and
 * unregisters it. It then round-trips values through the Integer mapper and a string-based
 * BigDecimal mapper.
 */
package com.norsato.tern.ext;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;

import com.norsato.tern.Mapper;
import com.norsato.tern.annotation.AnnotationMapper;
import com.norsato.tern.exception.MappingException;

/** J5: the mapper registry and the simple mappers. */
class SimpleMapperSetTest {

	public static class Member {
		@Resource String name;
	}

	@Test
	void registersAndMapsSimpleValues() {
		AnnotationMapper<Member> am = AnnotationMapper.getInstance(Member.class);
		SimpleMapperSet set = new SimpleMapperSet();
		set.regsiter(am, Member.class);
		assertSame(am, set.getMapper(Member.class));
		// The name key is the simple name Member, not the nested binary name.
		assertSame(am, set.getMapper("Member"));
		set.unregsiter(am);
		assertNull(set.getMapper(Member.class));
		assertNull(set.getMapper("Member"));

		Mapper<Integer> im = PrimitiveTypeMappers.getMapper(Integer.class);
		RawMapped raw = new RawMapped(im.getMetadata());
		im.toMapped(5, raw);
		assertEquals(5, im.fromMapped(raw));
		// Only boxed Integer has a mapper; asking for the primitive int class throws
		// MappingException.
		assertThrows(MappingException.class, () -> PrimitiveTypeMappers.getMapper(int.class));
		assertTrue(PrimitiveTypeMappers._StringComparator.compare(null, "") < 0);

		StringMapper<BigDecimal> sm = new StringMapper<>(BigDecimal.class);
		raw = new RawMapped(sm.getMetadata());
		// The scale of 1.50 must survive, because BigDecimal.equals compares scale and 1.5 would
		// not match.
		sm.toMapped(new BigDecimal("1.50"), raw);
		assertEquals(new BigDecimal("1.50"), sm.fromMapped(raw));
	}
}
