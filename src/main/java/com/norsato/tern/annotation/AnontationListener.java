package com.norsato.tern.annotation;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;

/**
 * Single-method callback that receives a Mapper and one Mapped value.
 */
public interface AnontationListener {
	void onAnontationReflect(Mapper<?> mapper, Mapped mapped);
}
