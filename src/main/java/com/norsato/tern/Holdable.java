package com.norsato.tern;

/**
 * 标记类型.
 * <p>
 * 实现此类型，将表明此数对象是可持有性，若未声明，将无持有能力!
 * </p>
 *
 */
public interface Holdable {
}
