/*
 * Exposes an item's time and id for time-ordered listing.
 */
package com.norsato.tern.counter.array;

public interface LatelyItem {
	int getTime();
	String getId();
}
