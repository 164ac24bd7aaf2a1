/*
 * Declares the remote label-set service calls: push a revision batch, pull newer revisions since a
 * date, and fetch one element by label-set, label and id.
 */
package com.norsato.tern.array.distribute;

import com.norsato.tern.array.LabelElement;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * 调用远程标签集同步服务的接口。
 */
public interface LabelSetSynchro {

	/**
	 * String names for the three remote operations.
	 */
	String METHOD_syncTo = "lsSyncTo";
	String METHOD_getLately = "lsGetLately";
	String METHOD_get = "lsGet";

	/**
	 * 同步到远程的集。
	 */
	void syncTo(List<RevisionSync> revisions, String labelsetName) throws IOException;;

	/**
	 * 从远程获取更新的内容集合。
	 */
	List<RevisionSync> getLately(Date lately, String labelsetName) throws IOException;

	/**
	 * 按标签集名、标签与标识获取远程的某个元素。
	 */
	LabelElement get(String labelset, String label, String id) throws IOException;

}
