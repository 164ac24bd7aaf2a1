/*
 * Adds long-valued read, increment, decrement, set and compare-and-set by id to Counter.
 */
package com.norsato.tern.counter;

public interface LongCounter extends Counter {
	long getLong(String id);
	long incLong(String id);
	long incLong(String id, int forward);
	long decLong(String id); 
	long set(String id, long value);
	boolean compareAndSet(String id, long expect, long update);
}
