/*
 * Shared base for elastic label sets: it keeps the label's value object, a helper that supplies
 * the node id, and a volatile reference that receives the cleanup calls. Subclasses supply lookup
 * and paging of revision elements. On that basis acceptVersion decides whether an incoming
 * revision may replace the stored one, and merge replays each revision element of another set
 * through revise.
 */
package com.norsato.tern.array.elastic;

import com.norsato.tern.Holdable;
import com.norsato.tern.ResultPage;
import com.norsato.tern.array.LabelElement;
import com.norsato.tern.array.Reference;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.util.CacheCleanable;
import com.norsato.tern.util.Cleanable;
import com.norsato.tern.version.VersionTag;
import com.norsato.tern.version.VersionTags;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 具有弹性功能的标签集合抽象实现 */
public abstract class AbstractElasticLabel<E extends LabelElement> implements ElasticLabel<E>, Holdable, CacheCleanable {

    static final Logger _Logger = LoggerFactory.getLogger(ElasticLabel.class);

    protected LabelVo<E> m_Vo;
    protected final LabelDi<E> m_LabelDi;
    protected volatile Reference m_Reference;

    protected AbstractElasticLabel(LabelDi<E> di, LabelVo<E> vo) {
	m_LabelDi = di;
	m_Vo = vo;
    }

    @Override
    public String getName() {
	return m_Vo.getName();
    }

    @Override
    public void onGcCleanup(int policy) {
	// The volatile field is read once into a local, so the null check and the call use the same
	// reference even if it is replaced meanwhile.
	Cleanable rc = m_Reference;
	if (rc != null) {
	    rc.onGcCleanup(policy);
	}
    }

    @Override
    public void cleanup() {
	Cleanable rc = m_Reference;
	if (rc != null) {
	    rc.cleanup();
	}
    }

    @Override
    public Reference getReference() {
	return m_Reference;
    }

    @Override
    public void setReference(Reference ref) {
	// The new reference is bound back to this set; passing null only detaches the old one.
	m_Reference = ref;
	if (ref != null) {
	    ref.bind(this);
	}
    }

    @Override
    public void add(E e) {
	// Both add and remove delegate to their two-argument forms, with 0 as the second argument.
	add(e, 0);
    }

    @Override
    public E remove(String id) {
	return remove(id, 0);
    }

    protected String getNextVersion(String version, boolean isRemoved) {
	// The next version tag is built from this node's id, the current version and whether the
	// element is being removed.
	return VersionTags.next(m_LabelDi.getNodeId(), version, isRemoved);
    }

    public abstract RevisionElement<E> getRevisionElement(String id);

    protected abstract ResultPage<RevisionElement<E>> getRevisionElements();

    // 检查是否同意修改
    protected RevisionElement<E> acceptVersion(Revision revision) {
	RevisionElement<E> re;
	try {
	    // Any lookup failure is logged with the revision text and rethrown as
	    // WrapToDataAccessException.
	    re = getRevisionElement(revision.getId());
	} catch (Exception ex) {
	    final String msg = String.valueOf(revision);
	    _Logger.warn(msg, ex);
	    throw new WrapToDataAccessException(msg, ex);
	}
	if (re == null) {
	    // With no stored element, null is returned, which is distinct from the shared rejected
	    // marker.
	    return re; 
	}
	final String version = re.getVersion();
	// Only a result of 1 accepts the revision and returns the stored element; 0, -1, -3 and any
	// other value all return the rejected marker and differ only in how they are logged.
	int compared = VersionTag.compareVersion(revision.getVersion(), version);
	if (1 == compared) {
	    if (_Logger.isDebugEnabled()) {
		_Logger.debug("新版本：[" + version + "]" + revision);
	    }
	    return re;
	} else if (0 == compared) {
	    if (_Logger.isDebugEnabled()) {
		_Logger.debug("版本相同：" + revision);
	    }
	    return rejected();
	} else if (-3 == compared) {
	    _Logger.warn("版本冲突：[" + version + "]" + revision);
	    return rejected();
	} else if (-1 == compared) {
	    if (_Logger.isInfoEnabled()) {
		_Logger.debug("低版本：[" + version + "]" + revision);
	    }
	    return rejected();
	} else {
	    _Logger.error("版本异常：[" + version + "]" + revision);
	    return rejected();
	}
    }

    @Override
    public void merge(ElasticLabel<E> from) {
	// The source must be an AbstractElasticLabel, or the cast throws ClassCastException; pages are
	// read from 1 to the page count, stopping early if a page cannot be opened.
	final AbstractElasticLabel<E> af = (AbstractElasticLabel<E>) from;
	final ResultPage<RevisionElement<E>> rp = af.getRevisionElements();
	for (int i = 1; i <= rp.getPageCount() && rp.gotoPage(i); i++) {
	    for (Iterator<RevisionElement<E>> it = rp.iterator(); it.hasNext();) {
		revise(it.next());
	    }
	}
    }

    @Override
    public String toString() {
	return "{lab:" + getName() + ",token:" + (m_Vo == null ? "" : m_Vo.token) + ",ref:"
		+ (m_Reference == null ? "" : m_Reference.hashCode()) + ",hash:" + hashCode() + "}";
    }

    @Override
    public LabelVo<E> getVo() {
	return m_Vo;
    }

    /**
     * One shared rejection instance is cast to whatever element type the caller needs.
     */
    protected final static <E extends LabelElement> RevisionElement<E> rejected() {
	return (RevisionElement<E>) RevisionElement._rejected;
    }

    @Override
    public int onCacheCleanup(int level) {
	// Always forwards to cleanup and reports 1.
	cleanup();
	return 1;
    }

}
