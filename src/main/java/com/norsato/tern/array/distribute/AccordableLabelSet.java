/*
 * Declares a label set that can be kept in step with others. It registers with a hub, applies and
 * lists revision records from a start time, syncs through a synchro in either direction, and trims
 * revisions by a date.
 */
package com.norsato.tern.array.distribute;

import com.norsato.tern.Mapper;
import com.norsato.tern.array.LabelElement;
import com.norsato.tern.array.LabelSet;
import com.norsato.tern.array.LabelSetHub;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public interface AccordableLabelSet<E extends LabelElement> extends LabelSet<E> {

	void onRegister(LabelSetHub hub);

	// 用于同步本地数据，产生修订版本
	void sync(List<RevisionSync> revs);

	// 取得范围内的实体
	List<RevisionSync> getRevisions(Date startDateTime);

	// 取得范围内的实体及修订记录
	List<RevisionSync> getRevisions(Date startDateTime, boolean align);

	Mapper<E> getMapper();

	Date syncTo(LabelSetSynchro synchro, Date startBasedRevTime) throws IOException;

	Date syncFrom(LabelSetSynchro synchro, Date startBasedDateTime) throws IOException;

	long trimRevision(Date basedDateTime);

}
