package com.norsato.tern.util;

/** 可循环使用的对象。*/
public interface Recyclable {
	
	/** @return 回收链表中的下一个对象。 */
	Recyclable recycleNext();

	/** 设置回收时的下一个循环使用。 */
	Recyclable recycle(Recyclable next);

	/** @return 当前使用前取出的下一个循环使用。 */
	Recyclable recycleUsing();

}
