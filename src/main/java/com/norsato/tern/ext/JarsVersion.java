/*
 * Builds a version string by looking up the jar version of each configured class and joining the
 * distinct results with commas, in first-seen order.
 */
package com.norsato.tern.ext;

import com.norsato.tern.VersionNumber;
import com.norsato.tern.util.Misc;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 由若干类所在jar包的版本号组合成的版本号，以逗号分隔，相同的版本只列一次
 */
public class JarsVersion implements VersionNumber {
	private static final Logger _Logger = LoggerFactory.getLogger(JarsVersion.class);

	protected List<String> m_Jars;

	/**
	 * @param classNames 各jar包中任一类的全名
	 */
	public void setJars(List<String> classNames) {
		m_Jars = classNames;
	}

	/**
	 * 无类名时返回null；加载不到的类跳过
	 */
	@Override
	public String getVersion() {
		List<String> jars = m_Jars;
		if (jars == null || jars.isEmpty())
			return null;
		// LinkedHashSet drops repeats but keeps first-seen order; for example, versions 1.2, 1.3
		// and 1.2 give "1.2,1.3".
		Set<String> versions = new LinkedHashSet<String>();
		for (String name : jars) {
			if (Misc.isEmpty(name))
				continue;
			try {
				versions.add(Misc.getJarVersion(Class.forName(name.trim())));
			} catch (ClassNotFoundException | LinkageError e) {
				// Classes that can't be found or linked are skipped, so the result can be an empty
				// string.
				_Logger.warn("取版本号时找不到类 " + name);
			}
		}
		return String.join(",", versions);
	}

}
