/*
 * One minute of endpoint load, timing and call counts, labelled by its minute string. valueOf
 * builds one from a reported endpoint, and set copies values between points while each keeps its
 * own label.
 */
package com.norsato.tern.manage.master;

import com.norsato.tern.array.LabelElement;
import com.norsato.tern.manage.LoadRate;
import com.norsato.tern.manage.LoadTpc;
import com.norsato.tern.manage.vo.EndpointVo;
import com.norsato.tern.util.TimeUtil;

import java.util.Date;

import javax.annotation.Resource;

/**
 * 端点图表中一分钟的数据，以时间（GMT yyyyMMddHHmm）为标签内的标识
 */
public class EndpointValue implements LabelElement {

	@Resource public final String time;
	@Resource public int load;
	@Resource public int art;
	@Resource public int concurrency;
	/** 每分钟成功、失败、慢的调用数 */
	@Resource public int ok;
	@Resource public int fail;
	@Resource public int slow;
	@Resource public int weight;

	protected EndpointValue() {
		time = null;
	}

	protected EndpointValue(String time) {
		this.time = time;
	}

	/**
	 * 时间取端点的心跳，无心跳则取当前时间
	 */
	public static EndpointValue valueOf(EndpointVo vo) {
		// A heartbeat of 0 or less falls back to the current time.
		long t = vo.heartbeat > 0 ? vo.heartbeat : TimeUtil.currentTimeMillis();
		// The time is cut to the minute, so two reports in the same minute get the same label.
		EndpointValue v = new EndpointValue(TimeUtil.formatTimestampYmdhm(t, null).toString());
		v.weight = vo.weight;
		LoadRate lr = vo.load;
		// Without load data only the weight is filled; load, timing and counts stay 0.
		if (lr != null) {
			v.load = lr.load;
			v.art = lr.art;
			v.concurrency = lr.concurrency;
			v.ok = tpmc(lr.ok);
			v.fail = tpmc(lr.fail);
			v.slow = tpmc(lr.slow);
		}
		return v;
	}

	static int tpmc(LoadTpc tpc) {
		// A missing count reads as 0.
		return tpc == null ? 0 : tpc.tpmc;
	}

	/**
	 * 复制各项数值，保留本身的时间
	 */
	public void set(EndpointValue v) {
		load = v.load;
		art = v.art;
		concurrency = v.concurrency;
		ok = v.ok;
		fail = v.fail;
		slow = v.slow;
		weight = v.weight;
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
		return new StringBuilder("{time:").append(time).append(",load:").append(load).append(",art:").append(art)
				.append(",concurrency:").append(concurrency).append(",ok:").append(ok).append(",fail:").append(fail)
				.append(",slow:").append(slow).append(",weight:").append(weight).append("}").toString();
	}

}
