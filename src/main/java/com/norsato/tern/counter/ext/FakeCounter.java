/*
 * Implements Counter as a do-nothing counter: every count method returns 0, every boolean method
 * returns false, and every search returns an empty page, so callers can keep one code path when no
 * real counter is available.
 */
package com.norsato.tern.counter.ext;

import com.norsato.tern.ResultPage;
import com.norsato.tern.counter.Counter;
import com.norsato.tern.ext.ResultPages;

/**
 * 空计数器，用于极端处理缺失计数器或不可用计数期。
 */
public class FakeCounter implements Counter{

    /**
     * One shared instance is enough because the class holds no state.
     */
    public static final Counter _Fake=new FakeCounter();

    @Override
    public int get(String id) {
        return 0;
    }

    @Override
    public int inc(String id) {
        return 0;
    }

    @Override
    public int inc(String id, int step) {
        return 0;
    }

    @Override
    public int dec(String id) {
        return 0;
    }

    @Override
    public int set(String id, int v) {
        // Returns 0 as the previous value whatever v is, matching what get reports.
        return 0;
    }

    @Override
    public ResultPage<String> getTops(int options) {
        return ResultPages.empty();
    }

    @Override
    public boolean remove(String id) {
        return false;
    }

    @Override
    public ResultPage<String> startsWith(String key) {
        return ResultPages.empty();
    }

    @Override
    public ResultPage<String> searchRange(String startKey, String endKey) {
        return ResultPages.empty();
    }

    @Override
    public ResultPage<String> startsWith(String prefix, int options) {
        return ResultPages.empty();
    }

    @Override
    public String getName() {
        return "fake";
    }

    @Override
    public void removeAll() {
    }

    @Override
    public boolean compareAndSet(String id, int expect, int v) {
        // Fails even when expect is 0, which matches what get reports, so a caller never sees a
        // write as applied.
        return false;
    }

    public String toString() {
        return "fake";
    }
}
