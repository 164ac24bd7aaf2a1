/*
 * Syncs the service volume from sibling cluster nodes reached by URL prefix. The first constructor
 * builds one OssVolume source per URL through create and fixes the max sync count at -1, which
 * setSyncMaxCount then enforces. It registers itself on the OssService only when at least one
 * source was made.
 */
package com.norsato.aliyun.oss.shanzhai;

import com.norsato.aliyun.oss.storage.OssApiExt;
import com.norsato.aliyun.oss.storage.OssVolume;
import com.norsato.tern.storage.ext.DirectSynchro;
import com.norsato.tern.storage.ext.StorageVolumeExt;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * OSS集群应用间同步
 */
public class OssClusterSynchro extends DirectSynchro {
	protected OssService m_OssService;

	public OssClusterSynchro(OssService osss, List<String> brotherPrefixUrls, String volumeName) throws IOException {
		// 从其他源同步的主卷名暂用为全通配
		super(osss.getVolume(), create(Misc.isEmpty(volumeName) ? "*" : volumeName, brotherPrefixUrls, 20));
		m_OssService = osss;
		super.setSyncMaxCount(-1);

		super.setSyncRepeat(100);

		if (getSources().size() > 0) {
			// 有同步源时注册到OSS服务
			osss.setSynchro(this);
		}
		setSyncAgain(true);
	}

	public OssClusterSynchro(StorageVolumeExt volume, List<? extends OssVolume> sources) {
		super(volume, sources);
	}

	@Override
	public void setSyncMaxCount(int max) {// 只允许-1
		if (-1 != max) {
			throw new IllegalArgumentException("syncMaxCount只能为-1");
		}
		super.setSyncMaxCount(max);
	}

	/**
	 * Blank URLs are skipped, and a null or empty list yields an empty list, so no registration
	 * follows. A delaySecs above zero defers loading (the constructor passes 20); zero or less
	 * turns on account loading and discovery instead. Each source gets a 90000 ms read timeout.
	 */
	public static List<? extends OssVolume> create(String volumeName, List<String> prefixUrls, int delaySecs)
	throws IOException {
		if (prefixUrls == null || prefixUrls.isEmpty()) {
			return Collections.emptyList();
		}
		ArrayList<OssVolume> sources = new ArrayList<OssVolume>(prefixUrls.size());
		for (String url : prefixUrls) {
			if (Misc.isEmpty(url)) {
				continue;
			}
			OssApiExt api = new OssApiExt();
			api.setPrefixUrl(url);
			api.setReadTimeout(90000);
			OssVolume ov = new OssVolume(volumeName, api);
			sources.add(ov);
			if (delaySecs > 0) {
				ov.setDelayLoad(delaySecs);
			} else {
				api.setLoadAccount(true);
				ov.setDiscover(true);
			}
		}
		return sources;
	}
}
