/*
 * Snapshot of a server's CPU count, memory, uptime, load, heartbeat time and storage directories.
 * isLowDiskUsable checks the storage list against a free-space threshold. toString renders memory
 * in human-readable units and the heartbeat as an age in seconds.
 */
package com.norsato.tern.manage.vo;

import com.norsato.tern.annotation.ResourceExt;
import com.norsato.tern.manage.Directory;
import com.norsato.tern.util.Bytes;
import com.norsato.tern.util.TimeUtil;

import java.util.List;

import javax.annotation.Resource;

public class ServerVo {

	@Resource public int id;
	@Resource public int cpus;
	@Resource public long memoryTotal;
	@Resource public long memoryUsable;
	@Resource public int uptime;
	@Resource public int loadAverage;
	@Resource public long heartbeat;
	@ResourceExt(component=Directory.class) public List<Directory> storage;
	
	/**
	 * Scans from the end and returns true at the first non-null directory with usable space below
	 * the threshold. A null or empty list returns false.
	 */
	public boolean isLowDiskUsable(long lowDiskUsable) {
		if(storage==null) return false;
		for(int i = storage.size()-1; i >= 0; i--) {
			Directory d=storage.get(i);
			if(d==null) continue;
			if(d.getUsable()<lowDiskUsable) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public String toString() {
		StringBuilder sb=new StringBuilder(128);
		sb.append("{id:").append(id)//
			.append(",cpus:").append(cpus)//
			.append(",mTotal:"); Bytes.formatHumanReadable(sb, memoryTotal);
		sb.append(",mUsable:"); Bytes.formatHumanReadable(sb, memoryUsable);
		sb.append(",uptime:").append(uptime)//
			.append(",load:").append(loadAverage);
		// The heartbeat is shown as seconds elapsed; for example, a heartbeat 5000 ms ago prints
		// "hb:5s". It is omitted when 0 or negative.
		if(heartbeat>0) sb.append(",hb:").append((TimeUtil.currentTimeMillis()-heartbeat)/1000).append("s");
		sb.append(",storage:").append(storage)
			.append("}");
		return sb.toString();
	}
	
}
