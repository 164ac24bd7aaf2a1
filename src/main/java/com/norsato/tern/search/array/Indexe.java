package com.norsato.tern.search.array;

import com.norsato.tern.array.Array;
import com.norsato.tern.array.ArrayMap;
import com.norsato.tern.array.BigListable;
import com.norsato.tern.array.Label;
import com.norsato.tern.array.LabelElement;
import com.norsato.tern.array.Listable;
import com.norsato.tern.array.Reference;
import com.norsato.tern.array.ext.ArrayUtils;
import com.norsato.tern.array.ext.SimpleArray;
import com.norsato.tern.array.ext.UnionListable;
import com.norsato.tern.array.slice.SliceArray;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.search.IndexKeyword;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Misc;

import java.util.Collection;
import java.util.List;

/**
 * 名称的索引数据
 */
public class Indexe implements Reference,IndexKeyword {

	/**
	 * Equals 3,145,727, used both to clamp size estimates and to stop fit once that many items are
	 * kept.
	 */
	public static final int MAX_ITEM_SIZE=3*1024*1024-1;//单次的返回项最大数量

	protected final String m_Id;//名称信息的ID
	/**
	 * Stays null until bind or the two-argument constructor sets it; getCount then reports 0.
	 */
	protected volatile Label<Relation> m_Relations;//id+索引值的集合

	public Indexe(String id) {
		m_Id=id;
	}

	public Indexe(String id,Label<Relation> rels) {
		m_Id=id;
		m_Relations=rels;
	}
	//索引值列表
	public Label<Relation> getRelations() {
		return m_Relations;
	}

	/**
	 * 说明: GC回调函数
	 */
	@Override
	public void onGcCleanup(int state) {
	}

	/**
	 * 说明: 内存回收
	 */
	public void cleanup() {
	}

	/**
	 * 说明: 绑定标签
	 */
	public void bind(Label<? extends LabelElement> parent) {
		// The unchecked cast means the caller must pass a label whose elements are Relation, or
		// later reads fail with a ClassCastException.
		m_Relations=(Label<Relation>)parent;
	}

	/**
	 * 说明: 获取全量项
	 */
	public BigListable<Relation> getItems() {
		Label<Relation> rels=m_Relations;
		if(null==rels) return ArrayUtils.emptyBigListable();
		// A null snapshot is mapped to the empty list, so callers never need a null check.
		BigListable<Relation> ls=rels.snapshot();
		if(null==ls) return ArrayUtils.emptyBigListable();
		return ls;
	}

	/**
	 * 说明: 取得以指定前缀开头的索引项，前缀为空时返回全量项
	 * @param keyword 前缀
	 */
	public BigListable<Relation> getItems(String keyword) {
		if(Misc.isEmpty(keyword)) return getItems();
		Label<Relation> rels=m_Relations;
		if(null==rels) return ArrayUtils.emptyBigListable();
		// The range runs from the prefix to the prefix with Misc.UNICODE_REPLACEMENT_STRING
		// appended, which is how the doc comment's prefix match is expressed as a label range
		// search.
		BigListable<Relation> ls=rels.searchRangeList(keyword,keyword+Misc.UNICODE_REPLACEMENT_STRING);
		if(null==ls) return ArrayUtils.emptyBigListable();
		return ls;
	}
	//索引集合大小
	public long getCount() {
		Label<Relation> ls=m_Relations;
		return null==ls?0:ls.bigSize();
	}

	public String getId() {
		return m_Id;
	}
	//根据id（北邮/北京邮电大学）获得Relation（relateId+rate）
	public Relation get(String id) {
		Label<Relation> ls=m_Relations;
		return null==ls?null:ls.get(id);
	}

	/**
	 * 说明: 从relations字段中移除一条记录
	 */
	public Indexe remove(String id) {
		// Throws NullPointerException if no label is bound yet.
		m_Relations.remove(id);
		return this;
	}
	//以替换方式写入索引项
	public Indexe replace(Relation rel) {
		m_Relations.put(rel,16);
		return this;
	}

	/**
	 * 说明: 合并Indexe对象（如：北大/北京大学，北大/北大），
	 */
	public Indexe merge(Collection<Indexe> idxs) {
		// Copies every relation of the other holders into this one through replace, so when two
		// holders share a key, the one visited later decides the stored relation.
		Indexe idx=this;
		for(Indexe idxe:idxs) {
			if(idxe==this) continue;//避免和自身相加
			BigListable<Relation> ls=idxe.getItems();
			for(long r=0;r<ls.bigSize();r++) {
				Relation rel=ls.get(r);
				idx=idx.replace(rel);
			}
		}
		return idx;
	}

	/**
	 * This overloads rather than overrides Object.equals, and compares ids only; an instance with
	 * a null id equals only itself.
	 */
	public boolean equals(Indexe another) {
		if(this==another) return true;
		if(null==another||null==getId()) return false;
		if(Misc.eq(getId(),another.getId())) return true;
		return false;
	}

	/**
	 * Unlike the Indexe overload there is no identity shortcut, so a null id returns false even
	 * for the same object.
	 */
	public boolean equals(IndexKeyword another) {
		if(null==another||null==getId()) return false;
		if(Misc.eq(getId(),another.getId())) return true;
		return false;
	}

	public Indexe clear() {
		m_Relations.removeAll();
		return this;
	}

	/**
	 * 说明: 实现toString
	 */
	public String toString() {
		return "{id:"+m_Id+",rels:"+m_Relations+",hash:"+hashCode()+"}";
	}

	@Override
	public String getKeyword() {
		return getId();
	}

	@Override
	public int getRate() {
		return 0;
	}

	public static Array<Relation> newRelations(int size) {
		Array rels=null;
		// Estimates above 16,384 get a SliceArray without a preset capacity; for example intersect
		// with a smallest count of 1,000,000 passes 62,500 and gets a SliceArray, while a count of
		// 100,000 passes 6,250 and gets SimpleArray(6250).
		if(size>16*1024) {
			rels=new SliceArray();
		} else {
			if(size>MAX_ITEM_SIZE) size=MAX_ITEM_SIZE;
			rels=new SimpleArray(size);
		}
		return rels;
	}

	/**
	 * 获得两组对象的交集,比如北大/北京大学，北大/大学，需要获得北京大学
	 * @param entrys
	 * @param min 最小权重
	 * @param lastKey 前缀
	 */
	public static final Listable<Relation> intersect(List<Indexe> entrys,int min,String lastKey) {
		if(null==entrys||0==entrys.size()) return null;
		// Only the smallest holder is filtered by lastKey; the others are probed by key with no
		// prefix check, and rates are summed over all holders before comparing to min.
		if(1==entrys.size()) return fit(entrys.get(0), min, lastKey);//若只有一个Indexe，则判断条件，确保是如“北大/北京大学”形式给出的

		//若有多个，则求交集，如“北大/北京大学，大学/北京大学”
		Indexe lessEntry=null;//元素个数最少的Indexe对象
		int size=Integer.MAX_VALUE;
		//找出最少的那个Indexe
		for(int i=entrys.size()-1;i>=0;i--) {
			Indexe entry=entrys.get(i);
			if(null==entry) return null;//其中之一为空，则返回空
			// Counts are clamped to MAX_ITEM_SIZE, and the strict comparison keeps the
			// highest-index holder among equal counts.
			int _size=(int)Math.min(MAX_ITEM_SIZE,entry.getCount());
			if(_size<size) {
				size=_size;
				lessEntry=entry;
			}
		}
		if(Integer.MAX_VALUE==size) return null;

		Array<Relation> result=newRelations(size>>4);
		BigListable<Relation> list=lessEntry.getItems(lastKey);
		for(long i=0;i<list.bigSize();i++) {//遍历最少的那个
			Relation ii=list.get(i);//ii表示最小的那个
			int rate=ii.getRate();//最少的那个的关系作为基础。
			for(int ei=entrys.size()-1;ei>=0;ei--) {//遍历其它的，寻找最少的那个的关系
				Indexe entry=entrys.get(ei);
				if(entry==lessEntry) continue;
				Relation check=entry.get(ii.getKey());//如果其它的id没有最少的那个ii对应的id
				if(null==check) {//ii这个关系就无效
					ii=null;
					break;
				}
				rate+=check.getRate();//关系权重累加
			}
			if(null!=ii&&rate>=min) {//关系有效，且权重满足条件
				// Example: the smallest holder has key X with rate 3 and the other has X with rate
				// 4, so rate is 7; with min 5, result(7) is added, with min 8 it is dropped.
				result.add(ii.result(rate));
			}
		}
		return result;
	}

	/**
	 * 说明: 按最小权重过滤索引项
	 * @param entry
	 * @param min 最小权重
	 * @param lastKey 前缀
	 */
	public static Listable<Relation> fit(Indexe entry,int min,String lastKey) {
		if(null==entry) return null;
		BigListable<Relation> result=entry.getItems(lastKey);
		// When no filtering is needed the label's own list is returned rather than a copy.
		if(0==min||0==result.bigSize()) return result;//如果min是0或者获得的item集合为0，则return 当前结果
		int size=(int)Math.min(MAX_ITEM_SIZE,result.bigSize());
		Array<Relation> elements=newRelations(size>>4);
		long i=0;
		for(long end=result.bigSize();i<end;i++) {
			Relation e=result.get(i);
			if(e.getRate()<min) continue;//过滤drop权重过小的索引项
			elements.add(e);
			if(elements.size()>=MAX_ITEM_SIZE) {//超出范围，跳出
				ArraySearcher._Logger.warn("达到最大结果项数："+MAX_ITEM_SIZE+"/"+result.bigSize());
				break;
			}
		}
		// Trims spare capacity, since the buffer was sized from a count estimate.
		elements.trimToSize();
		return elements;
	}

	/**
	 * Returns the index of the last relation whose id is below last, or -1; the set must be sorted
	 * by Relation.COMP_ID. Example: ids a, c, e and last d leave low at 2 (e), and the decrement
	 * on the final check returns 1 (c).
	 */
	static long lessOf(BigListable<Relation> set,String last) {
		if(0==set.bigSize()) return -1;
		if(Relation.COMP_ID.compareTo(set.get(0),last)>=0) return -1;
		long high=set.bigSize()-1;
		if(Relation.COMP_ID.compareTo(set.get(high),last)<0) return high;
		long low=0;
		while (low<high) {
			long mid=(low+high)>>>1;
			if(Relation.COMP_ID.compareTo(set.get(mid),last)>=0) high=mid;
			else low=mid+1;
		}
		if(low>0&&Relation.COMP_ID.compareTo(set.get(--low),last)<0) return low;
		return low;
	}

	/**
	 * 说明: 取Indexe的并集
	 * @param ls
	 * @param min 最小权重
	 * @param lastKey 前缀
	 */
	public static Listable<Relation> union(Listable<Indexe> ls,int min,String lastKey) {
		if(null==ls||0==ls.size()) return null;
		if(1==ls.size()) return fit(ls.get(0),min,lastKey);//仅包含1个Indexe时，根据最小权重和lastkey匹配索引项
		//合计较大个数
		int maxCount=0;
		for(int i=ls.size()-1;i>=0;i--) {
			// Sums counts only to size the map, clamping at MAX_ITEM_SIZE; the logged total is the
			// sum reached at that point.
			maxCount+=ls.get(i).getCount();
			if(maxCount>MAX_ITEM_SIZE) {
				ArraySearcher._Logger.warn("超出最大结果项数："+MAX_ITEM_SIZE+"/"+maxCount);
				maxCount=MAX_ITEM_SIZE;
				break;
			}
		}
		ArrayMap<String,Relation> map=new ArrayMap<String,Relation>(Relation.COMP_ID,newRelations(maxCount));
		//求无重复的并集
		for(int i=ls.size()-1;i>=0;i--) {
			Indexe entry=ls.get(i);
			if(null==entry) return null;
			BigListable<Relation> items=entry.getItems(lastKey);
			for(long ii=0;ii<items.bigSize();ii++) {
				Relation item=items.get(ii);
				Relation mi=map.get(item.getKey());
				if(null==mi) {
					// Each key is stored once as a RelationMaxRate, so duplicates keep the highest
					// rate: X with rate 2 in one holder and 5 in another yields a single X with
					// rate 5.
					mi=new Relation.RelationMaxRate(item,item.getRate());//查询map集合中是否已经包含当前的关系，若没有，则将其加入到map中
					map.put(mi.getKey(),mi);
				} else {//若已经包含，则使权重取最大
					mi.maxRate(item.getRate());//权重取最大
				}
			}
		}
		if(min>0) {
			// Walking indexes downward means a removal never shifts an element not yet checked.
			for(int ii=map.size()-1;ii>=0;ii--) {//遍历map集合，将权重小于最小权重的关联关系删除
				if(map.get(ii).getRate()<min) map.remove(ii);
			}
		}
		return map.getArray();
	}

	/**
	 * 说明: 求两个关联关系的交集，如“北大/北邮，北大/北大”（取id相同，rate相加）
	 * @param one
	 * @param param
	 */
	public static Listable<Relation> intersect(Listable<Relation> one,Listable<Relation> param) {
		// Swapping makes the loop run over the shorter list and binary-search the longer one,
		// which must be sorted by Relation.COMP_ID.
		if(one.size()>param.size()) {//较小的字段放在参数1处
			Listable<Relation> swap=one;
			one=param;
			param=swap;
		}
		final int size=one.size();
		Array<Relation> result=newRelations(size);
		for(int i=0;i<one.size();i++) {
			Relation entry=one.get(i);
			int idx=ArrayUtils.binarySearch(param,Relation.COMP_ID,entry.getKey(),0,param.size()-1);
			if(idx>=0) {
				// Matching ids are emitted with the sum of both rates, e.g. 2 and 3 give 5.
				result.add(entry.result(param.get(idx).getRate()+entry.getRate()));
			}
		}
		return result;
	}

	/**
	 * 说明: 把各Indexe中以前缀开头的索引项合成一个联合列表
	 * @param entrys
	 * @param lastKey 前缀
	 */
	public static Listable<Relation> and(Listable<Indexe> entrys,String lastKey) {
		if(null==entrys||0==entrys.size()) return null;
		if(1==entrys.size()) return fit(entrys.get(0),0,lastKey);
		SimpleArray<Listable<Relation>> ls=new SimpleArray<Listable<Relation>>(entrys.size());
		for(int i=entrys.size()-1;i>=0;i--) {//选取entrys的size个包含lastkey拼写的集合
			ls.add(entrys.get(i).getItems(lastKey));
		}
		// The per-holder lists are wrapped, not copied, in reverse order of entrys.
		return new UnionListable<Relation>(ls);
	}

	/**
	 * 说明: 比较器
	 */
	public static final ComparatorExt<Indexe,String> COMP_ID=new ComparatorExt<Indexe,String>(){
		public int compareTo(Indexe entry,String id) {
			return entry.getId().compareTo(id);
		}

		public int compare(Indexe o1,Indexe o2) {
			return o1.getId().compareTo(o2.getId());
		}
	};

	public static final ComparatorExt<Indexe,Long> COMP_BY_COUNT=new ComparatorExt<Indexe,Long>(){
		public int compareTo(Indexe entry,Long count) {
			// Returning the sign instead of casting the long difference to int keeps large count
			// differences from overflowing into the wrong sign.
			long dis=entry.getCount()-count;
			return 0==dis?0:dis>0?1:-1;
		}

		public int compare(Indexe o1,Indexe o2) {
			long dis=o1.getCount()-o2.getCount();
			return 0==dis?0:dis>0?1:-1;
		}
	};

	/**
	 * A shared holder with a null id: reads return empty or null, and every mutator throws
	 * UnsupportedException.
	 */
	public static final Indexe _nil=new Indexe(null){
		public BigListable<Relation> getItems() {
			return ArrayUtils.emptyBigListable();
		}

		public BigListable<Relation> getItems(String id) {
			return ArrayUtils.emptyBigListable();
		}

		public long getCount() {
			return 0;
		}

		public Relation get(String id) {
			return null;
		}

		public void onGcCleanup(int state) {
		}

		public void cleanup() {
		}

		public void bind(Label<? extends LabelElement> parent) {
			throw new UnsupportedException();
		}

		public Indexe remove(String id) {
			throw new UnsupportedException();
		}

		public Indexe replace(Relation rel) {
			throw new UnsupportedException();
		}

		public Indexe merge(Collection<Indexe> idxs) {
			throw new UnsupportedException();
		}

		public Indexe clear() {
			throw new UnsupportedException();
		}

		public String toString() {
			return "<nil-Indexe>";
		}
	};
}
