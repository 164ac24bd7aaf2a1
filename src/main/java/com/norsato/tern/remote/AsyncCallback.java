/*
 * Single-method callback interface that receives a Response object.
 */
package com.norsato.tern.remote;

public interface AsyncCallback {

	void onResponse(Response p_Response);
}
