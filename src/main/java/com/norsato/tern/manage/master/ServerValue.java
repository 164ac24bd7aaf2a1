/*
 * One minute of a server's CPU count, memory, uptime, load average and least usable storage,
 * labelled by its minute string. valueOf builds it from a server report, and set copies values
 * while keeping the label.
 */
package com.norsato.tern.manage.master;

import com.norsato.tern.array.LabelElement;
import com.norsato.tern.manage.Directory;
import com.norsato.tern.manage.vo.ServerVo;
import com.norsato.tern.util.TimeUtil;

import java.util.Date;

import javax.annotation.Resource;

/**
 * 服务器图表中一分钟的数据，以时间（GMT yyyyMMddHHmm）为标签内的标识
 */
public class ServerValue implements LabelElement {

	@Resource public final String time;
	@Resource public int cpus;
	@Resource public long memoryTotal;
	@Resource public long memoryUsable;
	@Resource public int uptime;
	@Resource public int loadAverage;
	/** 各存储目录中最小的可用空间（字节），无目录为0 */
	@Resource public long storageUsable;

	protected ServerValue() {
		time = null;
	}

	public ServerValue(String time) {
		this.time = time;
	}

	/**
	 * 时间取服务器的心跳，无心跳则取当前时间
	 */
	public static ServerValue valueOf(ServerVo vo) {
		// A heartbeat of 0 or less falls back to the current time, and the time is cut to the
		// minute.
		long t = vo.heartbeat > 0 ? vo.heartbeat : TimeUtil.currentTimeMillis();
		ServerValue v = new ServerValue(TimeUtil.formatTimestampYmdhm(t, null).toString());
		v.cpus = vo.cpus;
		v.memoryTotal = vo.memoryTotal;
		v.memoryUsable = vo.memoryUsable;
		v.uptime = vo.uptime;
		v.loadAverage = vo.loadAverage;
		// Without a storage list, storageUsable stays 0.
		if (vo.storage != null) {
			// -1 means no directory has been seen yet, and null entries are skipped. Example:
			// usable values of 500, 200 and 800 give 200.
			long min = -1;
			for (Directory d : vo.storage) {
				if (d != null && (min < 0 || d.getUsable() < min))
					min = d.getUsable();
			}
			// An empty or all-null list leaves -1, which becomes 0.
			v.storageUsable = Math.max(min, 0);
		}
		return v;
	}

	/**
	 * 复制各项数值，保留本身的时间
	 */
	public void set(ServerValue v) {
		cpus = v.cpus;
		memoryTotal = v.memoryTotal;
		memoryUsable = v.memoryUsable;
		uptime = v.uptime;
		loadAverage = v.loadAverage;
		storageUsable = v.storageUsable;
	}

	@Override
	public String getIdForLabel() {
		return time;
	}

	public Date getDate() {
		return TimeUtil.parseDate(time);
	}

	@Override
	public String toString() {
		return new StringBuilder("{time:").append(time).append(",cpus:").append(cpus).append(",memoryTotal:")
				.append(memoryTotal).append(",memoryUsable:").append(memoryUsable).append(",uptime:").append(uptime)
				.append(",loadAverage:").append(loadAverage).append(",storageUsable:").append(storageUsable).append("}")
				.toString();
	}

}
