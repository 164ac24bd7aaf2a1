/*
 * Copies a bean into a RawMapped and back through the getter/setter mapper. It checks that only
 * public instance getX methods without parameters and with a matching setter become properties, so
 * Odd keeps name alone.
 */
package com.norsato.tern.ext;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** J4: map a JavaBean through its getX/setX methods. */
class GSetterMapperTest {

	public static class Bean {
		String name;
		int age;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getAge() {
			return age;
		}

		public void setAge(int age) {
			this.age = age;
		}
	}

	@Test
	void roundTripThroughRawMapped() {
		Bean b = new Bean();
		b.setName("Ann");
		b.setAge(42);
		GSetterMapper<Bean> mapper = GSetterMapper.getInstance(Bean.class);
		RawMapped raw = new RawMapped(mapper.getMetadata());
		mapper.toMapped(b, raw);
		Bean c = mapper.fromMapped(raw);
		assertEquals("Ann", c.getName());
		assertEquals(42, c.getAge());
	}

	public static class Odd {
		String name;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		/**
		 * A bare get, getPart with an argument, static getVersion and private getSecret must all
		 * be left out.
		 */
		public String get() {
			return name;
		}

		public String getPart(int i) {
			return name.substring(i);
		}

		public static String getVersion() {
			return "1";
		}

		private String getSecret() {
			return "s";
		}
	}

	@Test
	void onlyPublicInstanceGettersWithoutParametersAreProperties() {
		GSetterMapper<Odd> mapper = GSetterMapper.getInstance(Odd.class);
		// The metadata shows a single string property called name.
		assertEquals("Odd{string name;}", mapper.getMetadata().toString());
		Odd o = new Odd();
		o.setName("Bo");
		RawMapped raw = new RawMapped(mapper.getMetadata());
		mapper.toMapped(o, raw);
		assertEquals("Bo", mapper.fromMapped(raw).getName());
	}
}
