/*
 * Abstract base for pages that present a ResultPage<S> as elements of type T.
 */
package com.norsato.tern.ext;

import com.norsato.tern.ResultPage;

public abstract class ResultPageTransfer<T, S> extends
		TransResultPage<T, S> {

	public ResultPageTransfer(ResultPage<S> rp) {
		super(rp);
	}
}
