/*
 * Declares an empty interface with no methods, so implementing it adds no behaviour here.
 */
package com.norsato.tern.manage;

public interface Subscriber {

}
