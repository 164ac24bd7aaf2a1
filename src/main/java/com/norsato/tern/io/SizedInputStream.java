/*
 * Interface for sources that report their total length as a long and may throw IOException.
 */
package com.norsato.tern.io;

import java.io.IOException;

public interface SizedInputStream {

	public long length() throws IOException;

}
