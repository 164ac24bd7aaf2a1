/*
 * Class with no members; RingBuffer keeps the instance passed to its constructor.
 */
package com.norsato.tern.io;

public class RingBufferPool {

}
