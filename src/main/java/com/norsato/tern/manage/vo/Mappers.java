/*
 * Provides one shared MapperSet, built on the first getMappers call because the nested holder
 * class is initialized only then. onInit registers clones of the annotation mappers for the
 * status, endpoint, server, directory and endpoint-list types. Endpoint, server and directory
 * mappers carry the names "Endpoint", "Server" and "Directory", and each is registered twice: once
 * alone and once together with its class.
 */
package com.norsato.tern.manage.vo;

import com.norsato.tern.MapperSet;
import com.norsato.tern.annotation.AnnotationMapper;
import com.norsato.tern.ext.SimpleMapperSet;
import com.norsato.tern.manage.Status;

public class Mappers {

	public static MapperSet getMappers() {
		return Instance._Mappers;
	}
	
	private static class Instance {
		
		static final MapperSet _Mappers=new SimpleMapperSet() {

			@Override
			protected void onInit() {
				regsiter(AnnotationMapper.getInstance(Status.class).clone(this));
				
				AnnotationMapper<EndpointVo> endpointMapper=AnnotationMapper.getInstance(EndpointVo.class).clone("Endpoint", this);
				regsiter(endpointMapper, EndpointVo.class); regsiter(endpointMapper);
				
				AnnotationMapper<ServerVo> serverMapper=AnnotationMapper.getInstance(ServerVo.class).clone("Server", this);
				regsiter(serverMapper); regsiter(serverMapper, ServerVo.class);
				
				AnnotationMapper<DirectoryExt> directoryMapper=AnnotationMapper.getInstance(DirectoryExt.class).clone("Directory", this);
				regsiter(directoryMapper); regsiter(directoryMapper, DirectoryExt.class);
				
				AnnotationMapper<Endpoints> endpointsMapper=AnnotationMapper.getInstance(Endpoints.class).clone(this);
				regsiter(endpointsMapper);
			}
			
		};
		
	}

}
