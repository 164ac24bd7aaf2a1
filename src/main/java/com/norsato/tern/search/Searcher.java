/*
 * Declares a keyword index whose elements are stored under string keys with keyword lists.
 * Elements are found by keyword, range or union searches and rebuilt by reindex. Searches are
 * tuned by an options int that combines the flag constants with a low 16-bit field. Other classes
 * of this package also read the shared logger and its level flags.
 */
package com.norsato.tern.search;

import com.norsato.tern.Nameable;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 索引查找器。
 */
public interface Searcher extends Nameable {

    Logger _Logger = LoggerFactory.getLogger(Searcher.class);

    /**
     * The level flags are read once when the interface is initialised, so later changes to the
     * logger level are not seen.
     */
    boolean _TraceEnabled = _Logger.isTraceEnabled();
    boolean _DebugEnabled = _Logger.isDebugEnabled();
    boolean _InfoEnabled = _Logger.isInfoEnabled();
    boolean _WarnEnabled = _Logger.isWarnEnabled();

    IndexElement getElement(String key);

    /**
     * 指定配置选项模糊查找。
     * 
     * @param options 搜索选项
     * @param searchings 搜索关键词
     * @return 搜索结果
     */
    IndexResults search(int options, String... searchings);

    /**
     * 指定配置选项模糊查找。
     */
    IndexResults search(List<? extends IndexKeyword> expk, int options);

    /**
     * 将文本拆分为关键词。
     * 
     * @param keywords 待分析的词条
     */
    List<IndexKeyword> splitWords(String keywords);

    IndexKeyword getKeyword(String keyword);

    List<IndexKeyword> getElementKeywords(String key);

    List<IndexKeyword> matchKeyword(String matcher);
    
    /**
     * this will discard all old keywords, and replace this element with new keywords.
     * 
     * @param element
     * @param keywords
     */
    void updateElement(IndexElement element, List<? extends IndexKeyword> keywords);

    /**
     * @see #updateElement(IndexElement, List)
     */
    void updateElement(IndexElement element, String... keywords);

    boolean removeElement(String key);

    boolean reindexElement(String key);

    IndexResults searchRange(String start, String end, int maxCount);

    IndexResults searchRange(String start, String end, List<? extends IndexKeyword> filters, int maxCount);

    IndexResults union(List<? extends IndexKeyword> keywords);

    IndexResults searchUnion(List<? extends IndexKeyword> intersections, List<? extends IndexKeyword> unions, int options);

    /**
     * @see IndexKeyword#getRate()
     */
    void setKeywordRate(String aspk, int rate);

    /**
     * to order keywords and remove duplicated
     */
    void groupKeywords(List<? extends IndexKeyword> iks);

    /**
     * 重建索引
     * 
     * @param mode 模式
     */
    void reindex(int mode);

    /**
     * Option flags start at bit 16, leaving bits 0 to 15 free for the value selected by the masks
     * below.
     */
    int OPTION_NONE = 0;
    int OPTION_ALLOW_CURTATE = 1 << 16;
    int OPTION_RATE_LEAST = 1 << 17;
    int OPTION_ALLOW_SAME = 1 << 18;
    int OPTION_RATE_NO_SORT = 1 << 19;
    int OPTION_RANGE_LIMIT = 1 << 20;
    int OPTION_UNION_ALL = 2621440;
    int OPTION_RESULT_DETAIL = 1 << 22;

    /**
     * Both masks select the low 16 bits, which none of the flag constants above use.
     */
    int OPTION_MASK_RATE = (int) 0xffff;
    int OPTION_MARK_LIMIT = (int) 0xffff;

    /**
     * 用于清理。
     */
    int REINDEX_CLEAN = 0;
    /**
     * 用于整理。
     */
    int REINDEX_TRIM = 1;
    /**
     * 用于自动重建。
     */
    int REINDEX_BUILD = 2;
    /**
     * 重建包括被删除的文档。
     */
    int REINDEX_APPEND = 4;
    /**
     * 彻底删除被删除的文档。
     */
    int REINDEX_PURGE = 16;

}
