/*
 * Read-only view of a historical version of an ElfinEntity: each mutator here throws
 * ReadOnlyException or UnsupportedException with the same message, while reads use the parent
 * behaviour.
 */
package com.norsato.tern.storage.elfin;

import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.io.ReadOnlyException;
import com.norsato.tern.storage.ContentOutputStream;

import java.io.IOException;

public class ElfinEntityOfVersion extends ElfinEntity {

	public ElfinEntityOfVersion(ElfinStorage storage, EntityVo vo) {
		super(storage, vo);
	}

	@Override
	public ContentOutputStream openContentStream() throws IOException {
		throw new ReadOnlyException("抱歉，我只是历史快照，没能力更改");
	}

	@Override
	protected RollingVersions getRollingVersions() {
		// Looks up the entity for the same key with version argument 0 and, when found, shares its
		// rolling versions; otherwise it builds its own list with the true flag once and caches it
		// in m_Versions.
		ElfinEntity e = m_Storage.getEntity(getVo().key, 0);
		if (e != null) {
			return e.getRollingVersions();
		}

		RollingVersions versions = m_Versions;
		if (versions == null) {
			versions = new RollingVersions(this, true);
			m_Versions = versions;
		}
		return versions;
	}

	@Override
	public void setName(String name) {
		throw new UnsupportedException("抱歉，我只是历史快照，没能力更改");
	}

	@Override
	public void setType(String type) {
		throw new UnsupportedException("抱歉，我只是历史快照，没能力更改");
	}

	@Override
	public void flush() throws IOException {
		throw new ReadOnlyException("抱歉，我只是历史快照，没能力更改");
	}

	@Override
	public void clear() {
		throw new UnsupportedException("抱歉，我只是历史快照，没能力更改");
	}
}
