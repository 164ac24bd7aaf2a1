/*
 * Stores elements under named labels and keeps each label in one of four storage modes: 3 holds a
 * single element inline in the label row, 4 a small array, 2 a slice of one sorted range array
 * shared by all labels, and 1 its own big sorted array. m_Labels maps each name to a LabelVo row,
 * and m_LabelCache holds the live label objects built from those rows. The LabelDi callbacks
 * created in init let a label change its mode, reach storage and report changes back to the set. A
 * subclass supplies m_Labels, m_RangeArray and the array storage hooks, and must call init before
 * any lookup.
 */
package com.norsato.tern.array.elastic;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.MetadataSet;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.ResultPage;
import com.norsato.tern.Variant;
import com.norsato.tern.array.Array;
import com.norsato.tern.array.BigArrayMap;
import com.norsato.tern.array.BigArraySort;
import com.norsato.tern.array.BigListable;
import com.norsato.tern.array.IdElement;
import com.norsato.tern.array.Label;
import com.norsato.tern.array.LabelElement;
import com.norsato.tern.array.LabelSet;
import com.norsato.tern.array.Reference;
import com.norsato.tern.array.ext.ArrayUtils;
import com.norsato.tern.exception.VersionConflict;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.ext.MapperExt;
import com.norsato.tern.ext.SimpleMapperSet;
import com.norsato.tern.util.Cache;
import com.norsato.tern.util.Cleanable;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.GcCleaner;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 标签可变数据数组
 *
 */
public abstract class ElasticLabelSet<E extends LabelElement> implements LabelSet<E>,Cleanable{
    /**
     * The logger is registered under the LabelSet interface name, not under this class.
     */
    public final static Logger _Logger=LoggerFactory.getLogger(LabelSet.class);
    /**
     * init reads this property as the cache capacity; 1000000 is used when it is absent.
     */
    public final static String PROPERTY_CACHE_MAX="com.norsato.tern.array.elastic.ElasticLabelSet.CacheMax";
    /**
     * init reads this property as the cache timeout; 300 is used when it is absent.
     */
    public final static String PROPERTY_CACHE_TIMEOUT="com.norsato.tern.array.elastic.ElasticLabelSet.CacheTimeout";
    /**
     * Callback object handed to every label created here; labels use it to swap themselves for
     * another mode and to reach the shared stores.
     */
    protected LabelDi<E> m_Di;
    /**
     * Name to LabelVo table that the cache loads from. Its lock guards row inserts and removals in
     * openLabel, remove and the mode swaps.
     */
    protected BigArrayMap<String, LabelVo<E>> m_Labels;
    /**
     * Rows of every mode 2 label in one array, sorted first by label name and then by element id.
     */
    protected BigArraySort<RangeElement<E>, RangeElement<? extends LabelElement>> m_RangeArray;
    protected Mapper<E> m_Mapper;
    protected Mapper<LabelVo<E>> m_LabelMapper;
    protected Mapper<RangeElement<E>> m_RangeMapper;
    protected ComparatorExt<E, String> m_Comparator;
    protected ComparatorExt<ArrayElement<E>, String> m_ArrayComparator;
    protected Mapper<ArrayElement<E>> m_ArrayMapper;
    /**
     * Live label objects keyed by name. After a mode swap the entry points at the replacement, and
     * onChange relies on that.
     */
    protected Cache<String,ElasticLabel<E>> m_LabelCache;
    protected Flusher m_Flusher;
    /**
     * One lock for the whole set, handed to every label through LabelDi.getSingleLabelLock.
     */
    protected final java.util.concurrent.locks.Lock m_SingleLabelLock=new ReentrantLock();
    /**
     * Orders rows by name, and compares a row with a bare name string during keyed searches.
     */
    protected final ComparatorExt<LabelVo<E>, String> m_LabelComparator=new ComparatorExt<LabelVo<E>, String>() {
        @Override
        public int compareTo(LabelVo<E> v,String name) {
            return Misc.compareTo(v.getName(), name);
        }
        @Override
        public int compare(LabelVo<E> v1,LabelVo<E> v2) {
            return Misc.compareTo(v1.getName(), v2.getName());
        }
    };

    /**
     * Orders range rows by label and then by element id, so all rows of one label sit next to each
     * other.
     */
    protected final ComparatorExt<RangeElement<E>, RangeElement<? extends LabelElement>> m_RangeComparator=new ComparatorExt<RangeElement<E>, RangeElement<? extends LabelElement>>() {
        @Override
        public int compareTo(RangeElement<E> v,RangeElement<? extends LabelElement> key) {
            int ret=Misc.compareTo(v.getLabel(), key.getLabel());
            if(ret==0) {
                // A key with no element compares below every row of the same label, so searching
                // for (label, null) lands at the start of that label's block. For example, row
                // ("red", e) against key ("red", null) returns 1.
                if(key.getElement()==null) {
                    return 1;
                }
                ret=ElasticLabelSet.this.compareTo(v.getElement(), key.getElement()); 
            }
            return ret;
        }
        @Override
        public int compare(RangeElement<E> v1,RangeElement<E> v2) {
            // The second row serves as the key, so a row without an element sorts before the other
            // rows of its label.
            return compareTo(v1,v2);
        }
    };    

    /**
     * 构造
     * @param mapper 数据映射器
     * @param flusher 刷新排程器
     */
    public ElasticLabelSet(Mapper<E> mapper,Flusher flusher) {
        // The no-argument constructor runs first to build m_ArrayComparator; init is not called
        // here.
        this();
        m_Mapper=mapper;
        m_Flusher=flusher;
    }

    protected ElasticLabelSet() {
    	// Reads m_Comparator at each compare rather than capturing it, because that field is only
    	// created in init. A null ArrayElement is passed on as a null element.
    	m_ArrayComparator=new ComparatorExt<ArrayElement<E>, String>() {
            @Override
            public int compare(ArrayElement<E> o1, ArrayElement<E> o2) {
                return m_Comparator.compare(o1==null?null:o1.getElement(), o2==null?null:o2.getElement());
            }
            @Override
            public int compareTo(ArrayElement<E> v, String key) {
                return m_Comparator.compareTo(v==null?null:v.getElement(), key);
            }
    	};
    }
    
    public Flusher getFlusher() {
        return m_Flusher;
    }

    public Mapper<E> getMapper(){
    	return m_Mapper;
    }

    public ComparatorExt<ArrayElement<E>, String> getArrayComparator(){
    	return m_ArrayComparator;
    }

    /**
     * Opens the big sorted array behind a mode 1 label; labels reach it through
     * LabelDi.getBigArray.
     */
    protected abstract BigArraySort<ArrayElement<E>,String> openArrayLabel(AbstractElasticLabel<E> label);

    /**
     * Loads the elements of a mode 4 label from the given name; labels call it through
     * LabelDi.loadSmallArray.
     */
    protected abstract Array<ArrayElement<E>> loadSmallArray(AbstractElasticLabel<E> label,String name) throws IOException;

    /**
     * Writes the elements of a mode 4 label and returns a string for the label. Labels call it
     * through LabelDi.saveSmallArray.
     */
    protected abstract String saveSmallArray(AbstractElasticLabel<E> label,Array<ArrayElement<E>> elements) throws IOException;

    public abstract String getNodeId();

    /**
     * 当用新标签取代原来标签的时候执行
     * @param origin
     * @param replace
     */
    protected void onReplaceLabel(ElasticLabel<E> origin,ElasticLabel<E> replace) {
        // Moves the reference held by origin over to the replacement, so holders of that reference
        // now reach the new object. The cache entry is then overwritten, and later lookups by name
        // return the replacement.
        Reference ref=origin.getReference();
        if(ref!=null){
            replace.setReference(ref);
            origin.setReference(null);
        }
        m_LabelCache.put(replace.getName(), replace);
    }

    /**
     * 标签内容修订后回调
     * @param origin 标签
     * @param element 元素
     * @param former 之前的大小
     * @param now 当前的大小
     * @param version 当前收录的最新元素的版本号
     */
    protected void onRevised(ElasticLabel<E> origin,E element,int former, int now,String version) {
    }

    /**
     * 检查标签是否重复，默认不检查
     * @param label
     * @return
     */
    protected boolean checkDuplication(ElasticLabel<E> label){
        // Hook for subclasses; the default reports no duplicates.
        return false;
    }

    /**
     * 创建扩展标签的时候执行
     * @param origin 原标签
     * @return
     */
    protected ElasticLabel<E> createLabelToExpand(ElasticLabel<E> origin){
        // 模式：3单值，4小数组，2合并，1数组
        if(3==origin.getMode()){
            if(getMaxSmallSize()>0){
                return createLabel(origin.getName(), 4);
            }else{
                return createLabel(origin.getName(), 2);
            }
        }else if(1==origin.getMode()){
            return origin;
        }else{
            return createLabel(origin.getName(), 1);
        }
    }

    /**
     * 最大合并数，默认1000
     */
    public int getMaxRangeSize(){
        // Limit read by labels through LabelDi.getMaxRangeSize.
        return 1000;
    }

    /**
     * 最大符号小数组大小，默认0不支持小数组
     */
    public int getMaxSmallSize(){
        // A value of 0 makes createLabelToExpand skip mode 4 entirely.
        return 0;
    }

    /**
     * Element order everywhere in this set is the order of getIdForLabel strings, compared by
     * Misc.compareTo.
     */
    protected int compareTo(E o1,LabelElement o2){
        return Misc.compareTo(o1.getIdForLabel(), o2.getIdForLabel());
    }

    /**
     * Each of the first three blocks runs only when its field is still null, so a subclass may
     * preset the cache, comparator or callbacks. The mappers are rebuilt and GcCleaner.register
     * runs on every call.
     */
    protected void init() {
        if(m_LabelCache==null){
            // The flag bit 0x40000000 is ORed into the capacity read from PROPERTY_CACHE_MAX. The
            // cache is named after getName().
            m_LabelCache=new Cache<String,ElasticLabel<E>>(String.class, 0x40000000|Misc.toInt(System.getProperty(PROPERTY_CACHE_MAX),1000000),"LabelSet-"+getName()) {
                // On a cache miss the row is read from m_Labels. No row gives the nil charger;
                // otherwise a label object is built for the row's mode.
                protected Cache.Charger<ElasticLabel<E>> loadEntry(String key) {
                    LabelVo<E> e=m_Labels.get(key);
                    if(e==null){
                        return getNilCharger();
                    }
                    ElasticLabel<E> el=createLabel(e);
                    return new Cache.Charger<>(el);
                }
            };
            m_LabelCache.setOptions(0x20000000);
            int to=Misc.toInt(System.getProperty(PROPERTY_CACHE_TIMEOUT),300);
            m_LabelCache.setTimeout(to);
        }
        if(m_Comparator==null){
            // Compares an element with an id string during searches, and two elements through
            // ElasticLabelSet.compareTo.
            m_Comparator=new ComparatorExt<E,String>() {
                @Override
                public int compareTo(E e,String key) {
                    return Misc.compareTo(e.getIdForLabel(), key);
                }
                @Override
                public int compare(E e1,E e2) {
                    return ElasticLabelSet.this.compareTo(e1, e2);
                }
            };
        }
        if(m_Di==null){
            // Callback shared by all labels of this set. expand and deflate replace a label
            // object; the remaining methods forward to the set or its hooks.
            m_Di=new LabelDi<E>() {
                @Override
                public ElasticLabel<E> deflate(ElasticLabel<E> origin) {
                    ElasticLabel<E> replace;
                    // A label holding at most one element shrinks to mode 3 and any other label to
                    // mode 2. A label already in mode 2 is returned as is. For example, a mode 1
                    // label with 5 elements becomes mode 2.
                    if(origin.bigSize()<=1){
                        replace=createLabel(origin.getName(),3);
                    }else if(origin instanceof RangeLabel){
                        return origin;
                    }else{
                        replace=createLabel(origin.getName(),2);
                    }
                    // The content is merged into the replacement before origin.cleanup runs. The
                    // new row is then written under the table lock, and only after that is the
                    // cache switched.
                    replace.merge(origin);

                    origin.cleanup();
                    Lock lock=m_Labels.getLock();
                    lock.lock();
                    try{
                        //会变成SingleLabel或RangeLabel了
                        m_Labels.put(replace.getName(),replace.getVo());
                    }finally{
                        lock.unlock();
                    }
                    onReplaceLabel(origin,replace);
                    AbstractElasticLabel._Logger.trace("收缩标签 {} -> {}",origin,replace);
                    return replace;
                }

                @Override
                public ElasticLabel<E> expand(ElasticLabel<E> origin) {
                    ElasticLabel<E> replace=createLabelToExpand(origin);
                    // Only mode 1 gets origin back from createLabelToExpand, so nothing is swapped
                    // for it.
                    if(origin==replace){
                        return origin;
                    }
                    // Same order as deflate: merge, clean up origin, write the row under the table
                    // lock, then update the reference and the cache.
                    replace.merge(origin);

                    origin.cleanup();
                    Lock lock=m_Labels.getLock();
                    lock.lock();
                    try{
                        //会变成ArrayLabel或SmallLabel或RangeLabel了
                        m_Labels.put(replace.getName(),replace.getVo());
                    }finally{
                        lock.unlock();
                    }
                    onReplaceLabel(origin,replace);
                    AbstractElasticLabel._Logger.trace("扩展标签 {} -> {}",origin,replace);
                    return replace;
                }

                @Override
                public BigArraySort<ArrayElement<E>, String> getBigArray(AbstractElasticLabel<E> label) {
                    // Delegates to the subclass, which opens the mode 1 storage.
                    return openArrayLabel(label);
                }

                @Override
                public BigArraySort<RangeElement<E>,RangeElement<? extends LabelElement>> getRangeArray(){
                    return m_RangeArray;
                }

                @Override
                public void onChange(AbstractElasticLabel<E> label){
                    // After a swap the cache holds the replacement, so an update that still comes
                    // from the old object fails with VersionConflict. Nothing is written to
                    // m_Labels in that case.
                    ElasticLabel<E> exist=m_LabelCache.get(label.getName());
                    if(exist!=null && exist!=label){
                        ElasticLabelSet._Logger.error("不允许{}覆盖当前标签{}",label,exist);
                        throw new VersionConflict("不允许覆盖当前标签 "+exist);
                    }
                    // Rewrites the row under the label's name with the label's current vo.
                    m_Labels.update(label.getName(),label.getVo());
                }

                @Override
                public void onRevised(ElasticLabel<E> label,E element,int former, int now,String version) {
                    ElasticLabelSet.this.onRevised(label, element,former, now,version);
                }

                @Override
                public ElasticLabel<E> getLabel(String name) {
                    return ElasticLabelSet.this.getLabel(name);
                }

                @Override
                public String getNodeId() {
                    return ElasticLabelSet.this.getNodeId();
                }

                public int getMaxRangeSize(){
                    return ElasticLabelSet.this.getMaxRangeSize();
                }

                public int getMaxSmallSize(){
                    return ElasticLabelSet.this.getMaxSmallSize();
                }

                @Override
                public java.util.concurrent.locks.Lock getSingleLabelLock(){
                    return m_SingleLabelLock;
                }

                public ComparatorExt<ArrayElement<E>, String> getArrayComparator(){
                	return m_ArrayComparator;
                }

                @Override
                public Array<ArrayElement<E>> loadSmallArray(SmallLabel<E> label,String name) throws IOException{
                    return ElasticLabelSet.this.loadSmallArray(label, name);
                }

                @Override
                public String saveSmallArray(SmallLabel<E> label,Array<ArrayElement<E>> elements)  throws IOException {
                    return ElasticLabelSet.this.saveSmallArray(label, elements);
                }

                @Override
                public void markUpdate(SmallLabel<E> label){
                	// Queues the small label with the flusher; its save happens later rather than
                	// in this call.
                	m_Flusher.mark(label);
                }
            };
        }
        // Registers the element mapper together with any mappers it nests. The label, range and
        // array mappers use this set for nested metadata.
        SimpleMapperSet mappers=new SimpleMapperSet();
        Mapper<E> mapper=getMapper();
        mappers.regsiter(mapper);
        if(mapper instanceof MapperExt){
        	MapperExt<?> me=(MapperExt<?>)mapper;
        	mappers.regsiterAll(me.getMappers());
        }
        m_LabelMapper=new LabelMapper(mappers);
        m_RangeMapper=new RangeMapper(mappers);
        m_ArrayMapper=new ArrayMapper(mappers);
        // Registers the set for onGcCleanup calls.
        GcCleaner.register(this);
    }

    public long size() {
        // Counts rows in the table, including empty labels created by openLabel.
        return m_Labels.bigSize();
    }

    /**
     * 修改标签缓存容量
     * @param maxCapacity
     */
    public void setMaxCache(int maxCapacity){
        m_LabelCache.setMaxCapacity(maxCapacity);
    }
    
    @Override
    public ElasticLabel<E> openLabel(String label){
        ElasticLabel<E> el=getLabel(label);
        if(el!=null){
        	return el;
        }
        //空标签
        java.util.concurrent.locks.Lock lock=m_Labels.getLock();
        lock.lock();
        try{
            LabelVo<E> vo=m_Labels.get(label);
            if(vo==null){
                //创建空的单值标签
                vo=new LabelVo<E>(label,3);
                m_Labels.put(label, vo);
            }
        }finally{
            lock.unlock();
        }
        el=m_LabelCache.getAndLoad(label);
        if(el==null){
            throw new IllegalArgumentException(label+" 标签不应该空"+this);
        }
        return el;
    }

    private ElasticLabel<E> createLabel(String label,int mode){
        return createLabel(new LabelVo<E>(label, mode));
    }

    protected ElasticLabel<E> createLabel(LabelVo<E> vo){
        ElasticLabel<E> el;
        // Builds the label class that matches the row's mode. Any mode other than 3, 4 or 2 gets
        // an ArrayLabel.
        if(3==vo.mode){
            el=new SingleLabel<E>(m_Di,vo);
        }else if(4==vo.mode){
            el=new SmallLabel<E>(m_Di,vo);
        }else if(2==vo.mode){
            el=new RangeLabel<E>(m_Di,vo);
        }else{
            el=new ArrayLabel<E>(m_Di,vo);
        }
        return el;
    }

    @Override
    public ElasticLabel<E> getLabel(String label){
    	// Reads through the cache, whose loader answers from m_Labels. openLabel treats a null
    	// here as an absent label.
    	return m_LabelCache.getHintLoad(label);
    }

    @Override
    public ResultPage<Label<E>> getLabels(){
        // Lists every table row as a label through PassCacheWrap.
        return ArrayUtils.toResultPage(passCache(m_Labels.getListable()));
    }

    public BigListable<RangeElement<E>> getRangeArray(){
        return m_RangeArray;
    }

    @Override
    public ResultPage<Label<E>> startsWith(String prefix) {
        BigListable<LabelVo<E>> rp;
        if(Misc.isEmpty(prefix)){
            rp=m_Labels;
        }else{
            rp=m_Labels.searchRange(prefix, String.valueOf(prefix)+'\ufffd');
        }
        return ArrayUtils.toResultPage(passCache(rp));
    }
    
    @Override
    public BigListable<Label<E>> searchRange(String first,String last){
        // The bounds go straight to the table, so the table's search decides whether they are
        // inclusive.
        BigListable<LabelVo<E>> ls=m_Labels.searchRange(first, last);
        return passCache(ls);
    }

    @Override
    public void add(String label, E element) {
        // Creates the label if needed, so adding to an unknown name makes a new mode 3 label.
        ElasticLabel<E> l=openLabel(label);
        l.add(element);
    }

    @Override
    public E put(String label, E element) {
        ElasticLabel<E> l=openLabel(label);
        // Returns whatever the label's put returns for option 16.
        return l.put(element, 16);
    }

    @Override
    public boolean putIfAbsent(String label,E element) {
        ElasticLabel<E> l=openLabel(label);
        // The add counts as done only when put with option 2 returns null.
        if(l.put(element, 2)==null){
            return true;
        }
        return false;
    }

    @Override
    public E remove(String label,String id) {
        // Unlike add and put, this never creates a label; an unknown name yields null.
        ElasticLabel<E> l=getLabel(label);
        if(l==null){
            return null;
        }
        return l.remove(id);
    }

    @Override
    public boolean remove(String label) {
        ElasticLabel<E> l=getLabel(label);
        if(l==null){
            return false;
        }
        // Empties the label and drops its row together under the table lock. The cache entry is
        // discarded afterwards, outside the lock.
        java.util.concurrent.locks.Lock lock=m_Labels.getLock();
        lock.lock();
        try{
            l.removeAll();
            m_Labels.remove(label);
        }finally{
            lock.unlock();
        }
        m_LabelCache.discard(label);
        return true;
    }

    @Override
    public void removeAll() {
    	// Runs under the cache lock. It clears the range array, empties each label the cache
    	// currently holds, then clears the table, and cleans the cache after the lock is released.
    	java.util.concurrent.locks.Lock lock=m_LabelCache.getLock();
    	lock.lock();
    	try{
	        m_RangeArray.removeAll();
	        List<Cache.Entry<String,ElasticLabel<E>>> entrys=m_LabelCache.getEntrys();
	        for(int i=0;i<entrys.size();i++){
	            Cache.Entry<String,ElasticLabel<E>> e=entrys.get(i);
	            // Cache entries and their values may be null and are skipped.
	            if(e!=null){
	              ElasticLabel<E> l=e.getValue();
	              if(l!=null){
	                  l.removeAll();
	              }
	            }
	        }
	        m_Labels.removeAll();
    	}finally{
    		lock.unlock();
    	}
    	m_LabelCache.cleanup();
    }

    @Override
    public E get(String label,String id) {
        ElasticLabel<E> el=getLabel(label);
        // An empty label returns null without searching.
        if(el==null||0==el.bigSize()){
            return null;
        }
        return el.get(id);
    }

    @Override
    public void cleanup(){
        // The cached labels go first: small labels write their new tokens into the label table.
        m_LabelCache.cleanup();
        // The table is cleaned next and the range array last.
        m_Labels.cleanup();
        m_RangeArray.cleanup();
    }

    @Override
    public void onGcCleanup(int policy) {
        m_Labels.onGcCleanup(policy);
        m_RangeArray.onGcCleanup(policy);
        // 标签缓存最后回收，策略3时附加0x1000选项
        if(3==policy){
            m_LabelCache.onGcCleanup(policy|0x1000);
        }else{
            m_LabelCache.onGcCleanup(policy);
        }
    }

    @Override
    public String toString() {
        // mass is the number of rows in the shared range array.
        return new StringBuilder().append("{").append("node:").append(getNodeId()).append(",name:").append(getName())
        .append(",labels:").append(size()).append(",mass:").append(m_RangeArray.bigSize()).append("}").toString();
    }

    public void dump(PrintStream printer) {
        // Prints node, name and element metadata, then the label table. The range array is printed
        // only when it has rows.
        printer.append('[').append(getNodeId()).append(']').append(getName()).append('{').append(getMapper().getMetadata().toString()).append("}\n");
        printer.print("[标签表]");
        m_Labels.dump(printer);
        printer.println();
        if(m_RangeArray.bigSize()>0){
            printer.print("[合并表]");
            m_RangeArray.dump(printer);
            printer.println();
        }
    }

    /**
     * Same lock that openLabel, remove and the mode swaps take on the table.
     */
    public java.util.concurrent.locks.Lock getLock() {
        return m_Labels.getLock();
    }

    /**
     * With the IdElement mapper the variant holds only the id string. Otherwise it holds a Mapped,
     * which is wrapped with the label name when one is given before the element mapper reads it.
     */
    protected E fromVariant(Variant v,String label){
        Mapper<E> mapper=getMapper();
        E element;
        if(IdElement._Mapper==mapper){
            element=(E)IdElement.valueOf(v.getString());
        }else{
            Mapped mapped=(Mapped)v.getObject();
            if(label!=null){
                mapped=MappedOnLabel.wrap(mapped,label);
            }
            element=mapper.fromMapped(mapped);
        }
        return element;
    }

    /**
     * Inverse of fromVariant. With the IdElement mapper only the id is stored; otherwise a child
     * of upper is built with the element metadata and filled by the mapper.
     */
    protected Variant toVaraint(E object, Mapped upper){
        Mapper<E> mapper=getMapper();
        if(IdElement._Mapper==mapper){
            return Variant.valueOf(object.getIdForLabel());
        }
        Metadata md=mapper.getMetadata();
        Mapped mapped=upper.createChildMapped(md);
        mapper.toMapped(object, mapped);
        return Variant.valueOf(mapped);
    }

    protected BigListable<Label<E>> passCache(BigListable<LabelVo<E>> elements) {
        // An empty listing is swapped for the shared empty listable, so no wrapper is created.
        if(0==elements.bigSize()){
            return ArrayUtils.emptyBigListable();
        }
        return new PassCacheWrap(elements);
    }

    /**
     * Shows table rows as label objects. It reuses a cached object when one exists and otherwise
     * builds one from the row already read, without a second table lookup.
     */
    class PassCacheWrap implements BigListable<Label<E>>{
        final BigListable<LabelVo<E>> m_Elements;
        /**
         * Only loads the row parked in m_Loading; any other key throws, since this loader has no
         * other way to find a row.
         */
        final Cache.Loader<String,ElasticLabel<E>> m_Loader=new Cache.Loader<String,ElasticLabel<E>>() {
            @Override
            public ElasticLabel<E> load(String key) {
                if(m_Loading!=null && m_Loading.name.equals(key)){
                    return createLabel(m_Loading);
                }
                throw new IllegalArgumentException("不会吧，对不上号："+key+"/"+m_Loading);
            }
        };

        LabelVo<E> m_Loading;
        
        public PassCacheWrap(BigListable<LabelVo<E>> elements) {
            super();
            m_Elements = elements;
        }

        @Override
        public int size() {
            return m_Elements.size();
        }

        @Override
        public long bigSize() {
            return m_Elements.bigSize();
        }

        @Override
        public Label<E> get(long index) {
            LabelVo<E> src=m_Elements.get(index);
            if(src==null){
                return null;
            }
            ElasticLabel<E> ret;
            // m_Loading is shared by every get on this wrapper, so the park, load and clear steps
            // run as one unit under the loader's monitor.
            synchronized(m_Loader){
                // 通过m_Loading把待加载的标签传给加载器
                m_Loading=src;
                ret=m_LabelCache.getHintLoad(src.name, m_Loader);
                m_Loading=null;
            }
            return ret;
        }

        @Override
        public Label<E> get(int index) {
        	return get((long)index);
        }
    }

    /**
     * Maps the elements stored in array labels as rows of version (ver), time point (t) and
     * element (v).
     */
    protected class ArrayMapper extends AbstractMapper<ArrayElement<E>>{
        protected ArrayMapper(MapperSet mappers) {
            super(Metadata.valueOf(ArrayMapper.class, new Metaitem[]{
                Metaitem.valueOf(Metatype.STRING, "ver"),
                Metaitem.valueOf(Metatype.INT32, "t"),
                Metaitem.valueOf(ElasticLabelSet.this.getMapper().getMetadata(),"v")
            }));
            setMappers(mappers);
        }

        @Override
        public ArrayElement<E> fromMapped(Mapped mapped) {
        	E element=null;
            // A row that lacks this mapper's metadata is read as a bare element, with no version
            // or time.
            if(!getMetadata().equals(mapped.getMetadata())){
                element=ElasticLabelSet.this.getMapper().fromMapped(mapped);
                return new ArrayElement<E>(element);
            }
            Variant variant=mapped.get("ver");
            String ver=variant.getString();
            variant=mapped.get("v");
            // A row without a value still yields an entry that keeps its version and time, and is
            // logged as an error.
            if(variant==null||variant.getObject()==null){
                ArrayElement<E> ae=new ArrayElement<E>(null, ver,mapped.get("t").getInt());
                _Logger.error(mapped.getName()+" 空的标签项："+ae);
                return ae;
            }
            // No label name is passed, so the element mapper sees the Mapped unwrapped.
            element=ElasticLabelSet.this.fromVariant(variant,null);
            return new ArrayElement<E>(element, ver,mapped.get("t").getInt());
        }

        @Override
        public void toMapped(ArrayElement<E> object, Mapped mapped) {
            E v=object.getElement();
            if(v!=null){
                mapped.put("v", toVaraint(v, mapped));
            }
            mapped.put("ver", Variant.valueOf(object.getVersion()));
            mapped.put("t", Variant.valueOf(object.getTimePoint()));
        }

        @SuppressWarnings("unchecked")
        @Override
        public int fetchMetadatas(MetadataSet collector,Object top){
            // Puts the metadata of every registered mapper into the collector. Any MapperExt among
            // them is first asked for its nested metadata.
            MapperSet mappers=getMappers();
            if(mappers==null){
                return 0;
            }
            Iterator<String> names=mappers.getNames();
            if(names==null||!names.hasNext()){
                return 0;
            }
            int count=0;
            // The nested mappers receive the element inside an ArrayElement, or null for any other
            // top.
            if(top instanceof ArrayElement){
                ArrayElement<E> a=(ArrayElement<E>)top;
                top=a.getElement();
            }else{
                top=null;
            }
            while(names.hasNext()){
                String n=names.next();
                Mapper<?> mapper=mappers.getMapper(n);
                if(mapper!=null){
                    if(mapper instanceof MapperExt){
                        ((MapperExt<?>)mapper).fetchMetadatas(collector, top);
                    }
                    collector.put(mapper.getMetadata());
                }
            }
            return count;
        }
    }

    /**
     * Maps label table rows: name (l), mode (m) and token, plus version, time and value stored
     * inline for mode 3 rows.
     */
    protected class LabelMapper extends AbstractMapper<LabelVo<E>>{
        protected LabelMapper(MapperSet mappers) {
            super(Metadata.valueOf(ElasticLabel.class, new Metaitem[]{
                    Metaitem.valueOf(Metatype.STRING, "l"),
                    Metaitem.valueOf(Metatype.INT32, "m"),
                    Metaitem.valueOf(Metatype.STRING, "token"),
                    Metaitem.valueOf(Metatype.STRING, "ver"),
                    Metaitem.valueOf(Metatype.INT32, "t"),
                    Metaitem.valueOf(ElasticLabelSet.this.getMapper().getMetadata(),"v")
            }));
            setMappers(mappers);
        }

        @Override
        public LabelVo<E> fromMapped(Mapped mapped) {
            int mode=mapped.get("m").getInt();
            String label=mapped.get("l").getString();
            ElementVo<E> elv=null;
            // 单值标签直接带有元素
            if(3==mode){
                E value=null;
                Variant variant=mapped.get("v");
                if(variant!=null&&variant.getObject()!=null){
                    value=ElasticLabelSet.this.fromVariant(variant,label);
                }
                // 版本
                variant=mapped.get("ver");
                if(variant!=null){
                    elv=new ElementVo<E>(value,variant.getString(),mapped.get("t").getInt());
                    LabelVo<E> vo= new LabelVo<E>(label,elv);
                    return vo;
                }else if(value!=null){
                    elv=new ElementVo<E>(value, null, 0);
                    LabelVo<E> vo= new LabelVo<E>(label,elv);
                    return vo;
                }
            }
            // Rows in other modes, and mode 3 rows with neither version nor value, become a bare
            // row of that mode plus the stored token.
            LabelVo<E> vo= new LabelVo<E>(label,mode);
            vo.token=Variant.getString(mapped.get("token"));
            return vo;
        }

        @Override
        public void toMapped(LabelVo<E> object, Mapped mapped) {
            mapped.put("l", Variant.valueOf(object.name));
            mapped.put("m", Variant.valueOf(object.mode));
            // An empty token is not written, so reading such a row back yields whatever
            // Variant.getString returns for an absent field.
            if(!Misc.isEmpty(object.token)){
                mapped.put("token", Variant.valueOf(object.token));
            }
            // Element fields are written only for mode 3 rows; the other modes keep their elements
            // elsewhere.
            if(3==object.mode && object.element!=null){
                ElementVo<E> elv=object.element;
                if(elv.value!=null){
                    mapped.put("v", toVaraint(elv.value, mapped));
                }
                mapped.put("ver", Variant.valueOf(elv.version));
                mapped.put("t", Variant.valueOf(elv.timePoint));
            }
        }

        @Override
        public int fetchMetadatas(MetadataSet collector,Object top){
            MapperSet mappers=getMappers();
            if(mappers==null){
                return 0;
            }
            Iterator<String> names=mappers.getNames();
            if(names==null||!names.hasNext()){
                return 0;
            }
            int count=0;
            // Same collection as in ArrayMapper, except that top is passed on unchanged.
            while(names.hasNext()){
                String n=names.next();
                Mapper<?> mapper=mappers.getMapper(n);
                if(mapper!=null){
                    if(mapper instanceof MapperExt){
                        ((MapperExt<?>)mapper).fetchMetadatas(collector, top);
                    }
                    collector.put(mapper.getMetadata());
                }
            }
            return count;
        }
    }
    
    /**
     * Maps rows of the shared range array: label name (l), version, time and element (v).
     */
    protected class RangeMapper extends AbstractMapper<RangeElement<E>>{
        /**
         * The label string returned for the previous row. Consecutive rows of one label then share
         * a single String instance.
         */
        String reused;

        protected RangeMapper(MapperSet mappers) {
            super(Metadata.valueOf(RangeElement.class, new Metaitem[]{
                Metaitem.valueOf(Metatype.STRING, "l"),
                Metaitem.valueOf(Metatype.STRING, "ver"),
                Metaitem.valueOf(Metatype.INT32, "t"),
                Metaitem.valueOf(ElasticLabelSet.this.getMapper().getMetadata(),"v")
            }));
            setMappers(mappers);
        }

        @Override
        public RangeElement<E> fromMapped(Mapped mapped) {
            // 尽量复用同一个标签名字符串实例
            String label=mapped.get("l").getString();
            Variant variant=mapped.get("v");
            E element=null;
            if(variant!=null&&!variant.isNull()){
                // The label string read from the row goes to fromVariant before the shared
                // instance is chosen.
                element=ElasticLabelSet.this.fromVariant(variant,label);
            }
            variant=mapped.get("ver");
            if(reused!=null&&reused.equals(label)){
                label=reused;
            }else{
                // On a new name the cached label's own name string is used when that label is in
                // the cache.
                ElasticLabel<E> l=m_LabelCache.get(label);
                if(l!=null){
                    label=l.getName();
                }
                reused=label;
            }
            // Without a version field the row gets version null and time point 0.
            if(variant!=null){
                return new RangeElement<E>(label,element, variant.getString(),mapped.get("t").getInt());
            }
            return new RangeElement<E>(label,element, null,0);
        }

        @Override
        public void toMapped(RangeElement<E> object, Mapped mapped) {
            mapped.put("l", Variant.valueOf(object.getLabel()));
            E v=object.getElement();
            if(v!=null){
                mapped.put("v", toVaraint(v, mapped));
            }
            mapped.put("ver", Variant.valueOf(object.getVersion()));
            mapped.put("t", Variant.valueOf(object.getTimePoint()));
        }

        @SuppressWarnings("unchecked")
        @Override
        public int fetchMetadatas(MetadataSet collector,Object top){
            MapperSet mappers=getMappers();
            if(mappers==null){
                return 0;
            }
            Iterator<String> names=mappers.getNames();
            if(names==null||!names.hasNext()){
                return 0;
            }
            int count=0;
            // The nested mappers receive the element inside a RangeElement, or null for any other
            // top.
            if(top instanceof RangeElement){
                RangeElement<E> a=(RangeElement<E>)top;
                top=a.getElement();
            }else{
                top=null;
            }
            while(names.hasNext()){
                String n=names.next();
                Mapper<?> mapper=mappers.getMapper(n);
                if(mapper!=null){
                    if(mapper instanceof MapperExt){
                        ((MapperExt<?>)mapper).fetchMetadatas(collector, top);
                    }
                    collector.put(mapper.getMetadata());
                }
            }
            return count;
        }
    }

}
