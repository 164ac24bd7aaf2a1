package com.norsato.tern.storage;

import com.norsato.tern.ResultPage;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**存储体接口。
 */
public interface Storage {
	
	static final Logger _Logger = LoggerFactory.getLogger(Storage.class);
	/**
	 * Levels are read once when the interface loads; later level changes are not seen by these
	 * flags.
	 */
	static final boolean _TraceEnabled = _Logger.isTraceEnabled();
	static final boolean _DebugEnabled = _Logger.isDebugEnabled();
	static final boolean _InfoEnabled = _Logger.isInfoEnabled();
	static final boolean _WarnEnabled = _Logger.isWarnEnabled();
	
	/**
	 * Parameter names for setParameter(); values are the strings V_TRUE "1" and V_FALSE "0".
	 */
	static final String P_EnableCache = "EnableCache";
	static final String P_Shrink = "Shrink";
	
	static final String V_TRUE = "1";
	static final String V_FALSE = "0";

	/**若实体存在，则忽略此操作，不做覆盖操作。*/
	static final int OPTION_NONE = 0;
	/**总是会覆盖实体。*/
	static final int OPTION_OVERWRITE = 1;
	/**若实体不存在，则总是会创建新的实体。*/
	static final int OPTION_OPEN_ALWAYS = 1 << 1;
	
	static final String SINGLETON_NODE_ID = "~";
	
	/**返回命名空间。
	 * @return 命名空间
	 */
	String getNamespace();
	
	String getNodeId();
	
	/**返回存储项的签名。
	 * @param eid 存储项标识
	 * @param version 存储项的版本
	 * @return 签名
	 */
	String getSign(String eid, String version);
	
	/**设置参数，参数值一般为“0/1”，即false/true。
	 * @param name 参数名，对应某个<code>P_</code>属性。
	 * @param value 参数值。
	 * @return 返回是否设置成功。
	 */
	boolean setParameter(String name, String value);
	
	/**尽量清除各种不常用资源。*/
	void cleanup();
	
	/**向某个实体键添加内容。内容可为空。
	 * @param key 实体键
	 * @param option 选项，为OPTION_NONE、OPTION_OVERWRITE或OPTION_OPEN_ALWAYS。
	 * @return 新创建的存储项。
	 */
	Entity newEntity(EntityKey key, int option);
	
	/**向某个实体键添加内容。内容可为空。
	 * @param key 实体键
	 * @return 创建的实体
	 */
	Entity newEntity(String key);
	
	/**返回存储项。
	 * @param key 存储项标识，构成时需带上命名空间。
	 * @param v 版本命名，为0时返回的为最新内容。
	 * @return 实体对象。
	 */
	Entity getEntity(EntityKey key, int v);
	
	/**返回存储项。
	 * @param key 存储项标识，构成时需带上命名空间。
	 * @param v 版本
	 * @return 实体对象。
	 */
	Entity getEntity(EntityKey key, String v);
	
	/**返回存储项。
	 * @param key 实体键
	 * @return 实体对象。
	 */
	Entity getEntity(String key);
	
	/**删除存储项。
	 * @param entityKey 存储项标识，构成时需带上命名空间。
	 * @return 是否删除成功！
	 */
	boolean removeEntity(EntityKey entityKey);
	
	/**删除某个键内的存储项。
	 * @param key 实体键
	 * @return 是否删除成功！
	 */
	boolean removeEntity(String key);
	
	/**返回以指定前缀开始的存储项。
	 * @param prefix 存储键的前缀
	 * @return 结果集
	 */
	ResultPage<EntityKey> startsWith(String prefix);
	
	/**返回匹配最大最小区间的结果集。
	 * @param min 最小值
	 * @param max 最大值
	 * @return 结果集
	 */
	ResultPage<EntityKey> searchRange(String min, String max);
	
	/**返回匹配最大最小时间区间的结果集。
	 * @param min 最小值
	 * @param max 最大值
	 * @return 结果集
	 */
	ResultPage<EntityKey> searchLately(Date min, Date max);
	
	/**返回某个存储项的版本清单。*/
	ResultPage<EntityVersion> getVersions(EntityKey key);
}
