/*
 * Exposes a Persister to remote callers as named methods. Each method reads parameters from a
 * Request and answers with a success, nil, unmodified or fail Response. The constructor builds the
 * mapper set used for payloads, then registers the full method set through toRegister; a separate,
 * freshly built set leaves out save and remove. Saving stays off unless a subclass enables it and
 * supplies the save logic.
 */
package com.norsato.tern.support;

import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;
import com.norsato.tern.ResultPage;
import com.norsato.tern.UniteId;
import com.norsato.tern.annotation.AnnotationMapper;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.ext.SimpleMapperSet;
import com.norsato.tern.remote.Caller;
import com.norsato.tern.remote.Method;
import com.norsato.tern.remote.Methods;
import com.norsato.tern.remote.RemoteSupport;
import com.norsato.tern.remote.Request;
import com.norsato.tern.remote.Response;
import com.norsato.tern.remote.ext.PageData;
import com.norsato.tern.storage.StoragePersister;
import com.norsato.tern.util.Misc;
import com.norsato.tern.version.VersionTag;

import java.util.Date;

/**
 * <code>Persister</code>远程端。
 * <p>通过提供标准的服务能力，将实现部分对接到具体的<code>Persister</code>上。</p>
 * 
 * <p>
 * 可供子类扩展的方法：{@link #isSaveVoSupported()}、 
 * {@link #save(Persistent, UniteId, String)}、
 * {@link #toRegister(Methods)}。
 * </p>
 */
public class PersisterEndpoint<E extends Persistent> implements RemoteSupport {

	protected final Persister<E> m_Persister;

	protected MapperSet m_Mappers;

	protected Methods<Caller> m_Methods;

	/**
	 * Registers the PageData and entity mappers first, then clones the RemoteVo annotation mapper
	 * against this same set and registers it. The method fields below are set by field
	 * initializers before this body runs, so toRegister finds them non-null. An override of
	 * toRegister runs before the subclass's own field initializers.
	 */
	public PersisterEndpoint(Persister<E> persister, Mapper<E> mapper) {
		this.m_Persister = persister;
		m_Mappers = new SimpleMapperSet();

		m_Mappers.regsiter(PageData._Mapper, PageData.class);
		m_Mappers.regsiter(mapper, mapper.getMetadata().getName());
		{
			AnnotationMapper<RemoteVo> rvMapper = AnnotationMapper.getInstance(RemoteVo.class);
			rvMapper = rvMapper.clone(m_Mappers);

			m_Mappers.regsiter(rvMapper, RemoteVo.class);
		}

		// 方法注册
		m_Methods = new Methods<Caller>();
		toRegister(m_Methods);
	}

	@SuppressWarnings("unchecked")
	public PersisterEndpoint(StoragePersister<E> persister) {
		this(persister, (Mapper<E>) persister.getMapper());
	}

	@Override
	public MapperSet getMappers() {
		return m_Mappers;
	}

	public Methods<Caller> getAuthMethods() {
		return m_Methods;
	}

	/**
	 * Builds a new set on every call, holding only load, search and searchRange.
	 */
	public Methods<Caller> getNotAuthMethods() {
		Methods<Caller> methods = new Methods<Caller>();
		methods.register(load);
		methods.register(search);
		methods.register(searchRange);
		return methods;
	}

	protected void toRegister(Methods<? super Caller> methods) {
		methods.register(load);
		methods.register(save);
		methods.register(remove);
		methods.register(search);
		methods.register(searchRange);
	}

	/**
	 * Defaults to false, which makes the remote save answer fail; a subclass enabling it must also
	 * override save, whose default throws UnsupportedException.
	 */
	protected boolean isSaveVoSupported() {
		return false;
	}

	/**
	 * 保存远程提交的对象，需要子类覆盖提供支持
	 * 
	 * @param object
	 * @param id
	 * @param version
	 * @return 返回新的对象版本
	 */
	protected String save(E object, UniteId id, String version) {
		throw new UnsupportedException("需要子类覆盖提供支撑");
	}

	/**
	 * Returns nil when no object exists for id. Answers unmodified when the stored version is
	 * non-empty and compares at or below the caller's ver. An empty stored version always sends
	 * the full object and its version in a RemoteVo.
	 */
	protected final Method<Caller> load = new Method<Caller>("load") {
		public Response execute(Request request, Caller cmd) throws Exception {
			UniteId id = UniteId.valueOf(request.getParameterString("id"));
			E v = m_Persister.get(id);
			if (v == null) {
				return Response.nil(request.id);
			}

			String ver = m_Persister.getVersion(id);
			if (!Misc.isEmpty(ver) && VersionTag.compareVersion(ver, request.getParameterString("ver")) <= 0) {
				// 判断版本
				return Response.unmodified(request.id);
			} else {
				RemoteVo<E> rv = new RemoteVo<E>(id, v, ver);
				return Response.success(request.id, rv);
			}
		}
	};

	protected final Method<Caller> save = new Method<Caller>("save") {
		public Response execute(Request request, Caller cmd) throws Exception {
			if (!isSaveVoSupported()) {
				return Response.fail(request.id, "不支持");
			}

			@SuppressWarnings("unchecked")
			E vo = (E) request.getParameter("vo");
			String ver = save(vo, UniteId.valueOf(request.getParameterString("id")), request.getParameterString("ver"));
			return Response.success(request.id, ver);
		}
	};

	protected final Method<Caller> remove = new Method<Caller>("remove") {
		public Response execute(Request request, Caller cmd) throws Exception {
			UniteId id = UniteId.valueOf(request.getParameterString("id"));
			// Success when the persister removed an entry, nil otherwise.
			boolean ret = m_Persister.remove(id);
			return (ret ? Response.success(request.id) : Response.nil(request.id));
		}
	};

	/**
	 * An empty result answers nil. Page 0 asks only for the total: with 25 matches it returns
	 * PageData(25, 0, null). Any other page sets pageSize and moves to that page before copying it
	 * into PageData.
	 */
	protected final Method<Caller> search = new Method<Caller>("search") {
		public Response execute(Request request, Caller cmd) throws Exception {
			// 检索
			Date begin = (Date) request.getParameter("begin");
			Date end = (Date) request.getParameter("end");

			ResultPage<E> rp = m_Persister.search(begin, end);
			if (rp.getCount() == 0) {
				return Response.nil(request.id);
			}

			PageData data = null;
			int page = request.getParameterInt("page");
			if (page == 0) {
				data = new PageData(rp.getCount(), 0, null);
			} else {
				rp.setPageSize(request.getParameterInt("pageSize"));
				rp.gotoPage(page);

				data = new PageData(rp);
			}
			return Response.success(request.id, data);
		}
	};

	/**
	 * Same paging rules as search, but over the string bounds from and to.
	 */
	protected final Method<Caller> searchRange = new Method<Caller>("searchRange") {
		public Response execute(Request request, Caller cmd) throws Exception {
			// 检索
			String from = request.getParameterString("from");
			String to = request.getParameterString("to");

			ResultPage<E> rp = m_Persister.searchRange(from, to);
			if (rp.getCount() == 0) {
				return Response.nil(request.id);
			}

			PageData data = null;
			int page = request.getParameterInt("page");
			if (page == 0) {
				data = new PageData(rp.getCount(), 0, null);
			} else {
				rp.setPageSize(request.getParameterInt("pageSize"));
				rp.gotoPage(page);

				data = new PageData(rp);
			}
			return Response.success(request.id, data);
		}
	};
}
