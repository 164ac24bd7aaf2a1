/*
 * Holder for a mapped list of endpoint records. The no-argument constructor starts with
 * Collections.emptyList(), which is immutable.
 */
package com.norsato.tern.manage.vo;

import com.norsato.tern.annotation.ResourceExt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Endpoints {

	@ResourceExt(component=EndpointVo.class)
	public List<EndpointVo> endpoints;
	
	public Endpoints() {
		endpoints=Collections.emptyList();
	}
	
	public Endpoints(ArrayList<EndpointVo> ls) {
		endpoints=ls;
	}

}
