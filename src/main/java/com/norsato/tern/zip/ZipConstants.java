package com.norsato.tern.zip;

/**
 * zip格式的常量；各类自己定义所用的常量
 */
public interface ZipConstants {
}
