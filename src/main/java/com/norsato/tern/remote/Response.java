/*
 * Result of a remote call: the request id, an int status and an untyped result. Status values fall
 * into four groups: negative control codes, small STATUS_ values, ERROR_ codes marked with 0x80,
 * and business errors from errorCode. A business error carries a 16-bit code above the low byte
 * plus bit 0x40. Static factories build each kind, and for id 0 some of them return shared
 * instances. A RemoteInfo from the provider can be attached after construction.
 */
package com.norsato.tern.remote;

import com.norsato.tern.util.Misc;

import java.io.InputStream;

/**
 * 请求响应
 *
 */
public class Response {

    // 控制响应
    public final static int CONTROL_HEART_BEAT = -24576;// 心跳
    /**
     * Like the heart-beat code, each control code is a negative multiple of 0x1000, so its low
     * byte is zero and getErrorCode returns 0 for it.
     */
    public final static int CONTROL_REDIRECT = -28672;// 重定向
    public final static int CONTROL_NULL = -32768;// 空信息，不需要处理的控制信息
    public final static int CONTROL_ASYNC = -36864;// 异步响应
    public final static int CONTROL_EXCEPTION = -57344;// 异常
    public final static int CONTROL_NETWORK_FAILED = -61440;// 网络失败

    /**
     * None of these, and none of the ERROR_ codes below (0x80 to 0x91), set bit 0x40, so
     * getErrorCode gives 0 for all of them. Only STATUS_OK makes isSuccess true.
     */
    public final static int STATUS_OK = 0;
    public final static int STATUS_FAIL = 1;
    public final static int STATUS_BOF = 2;
    public final static int STATUS_EOF = 3;
    public final static int STATUS_NULL = 4;
    public final static int STATUS_UNMODIFIED = 5;
    public final static int STATUS_STREAM = 6;


    // 逻辑错误
    public final static int MARK_EXCEPTION = 0x80;
    // 异常
    public final static int EXCEPTION_MARK = 0x80;
    // 业务逻辑处理结果(0x40 =次高bit=1)
    public final static int MARK_BUSINESS = 0x40;
    // X1=0x80 =128，访问权限错误
    public final static int ERROR_ACCESS_DENIED = MARK_EXCEPTION | 0x00;
    // --x１=0x81 =129，请求方法(method)未找到
    public final static int ERROR_UNKNOWN_METHOD = MARK_EXCEPTION | 0x01;
    // --X2=0x82 =130，内部错误
    public final static int ERROR_INTERNAL = MARK_EXCEPTION | 0x02;
    // --X3=0x83 =131，忙
    public final static int ERROR_BUSY = MARK_EXCEPTION | 0x03;
    // 同ERROR_INTERNAL
    public final static int ERROR_EXCEPTION = MARK_EXCEPTION | 0x02;
    // --X4=0x84 =132，越请求区间
    public final static int ERROR_OVERSIZE = MARK_EXCEPTION | 0x04;
    // --X5=0x85 =133，连接失败
    public final static int ERROR_CONNECTION_FAIL = MARK_EXCEPTION | 0x05;
    // --X6=0x86 =134，不可用
    public final static int ERROR_UNAVAILABLE = MARK_EXCEPTION | 0x06;

    // ---------------------以下为业务逻辑限定的错误码---------------------------------------

    // --0x90=144
    public final static int ERROR_NOTFOUND = MARK_EXCEPTION | 0x10;// 144：未找到指定对象
    public final static int ERROR_ILLEGAL_ARGUMENT = MARK_EXCEPTION | 0x11;// 145：参数异常

    // ---------------------------------------------------------------------

    public final static Response ASYNC = new Response(0, CONTROL_ASYNC, null);

    /**
     * This and the EOF instance further down are private and are reached only through nil and eof
     * with id 0.
     */
    private final static Response NULL = new Response(0, STATUS_NULL, null);

    public final static Response HEART_BEAT = new Response(0, CONTROL_HEART_BEAT, null);

    public final static Response NOTHING = new Response(0, CONTROL_NULL, null);

    private final static Response EOF = new Response(0, STATUS_EOF, null);

    public final int id;

    public final int status;

    /**
     * 结果
     */
    public final Object result;

    public Response(final int id, final Object result) {
        super();
        this.id = id;
        this.status = STATUS_OK;
        this.result = result;
    }

    public Response(final int id, final int status, final Object result) {
        super();
        this.id = id;
        this.status = status;
        this.result = result;
    }

    public boolean isSuccess() {
        return status == STATUS_OK;
    }

    public boolean isAsync() {
        return CONTROL_ASYNC == status;
    }

    public boolean isNull() {
        return STATUS_NULL == status;
    }

    public boolean isfail() {
        return STATUS_FAIL == status;
    }

    public boolean isBusy() {
        return ERROR_BUSY == status;
    }

    public boolean isUnavailable() {
        // Both connection failure and general unavailability count as unavailable.
        return ERROR_CONNECTION_FAIL == status || ERROR_UNAVAILABLE == status;
    }

    public boolean isUnmodified() {
        return STATUS_UNMODIFIED == status;
    }

    public boolean isStream() {
        return STATUS_STREAM == status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * 取处理逻辑错误码，0：非业务逻辑错误
     */
    public int getErrorCode() {
        return getErrorCodeByStatus(status);
    }

    /**
     * @param errcode [0~65535]
     */
    public static int errorCode(final int errcode) {
        // Example: errcode 5 gives 5 << 8 = 0x500, and OR 0x40 then gives 0x540 (1344). The range
        // check keeps the shifted value within 24 bits, so the sign bit is never reached. Values
        // outside 0 to 0xFFFF throw IllegalArgumentException.
        if (errcode >= 0 && errcode <= 0xFFFF) {
            int status = errcode;
            // 错误码放在第8位以上
            status <<= 8;
            // 低字节标记为业务逻辑错误
            status |= MARK_BUSINESS;
            return status;
        }
        throw new IllegalArgumentException("错误码的范围必须在0~65535之间");
    }

    /**
     * 取处理逻辑错误码，0：非业务逻辑错误
     */
    public static int getErrorCodeByStatus(final int status) {
        // A status without bit 0x40 yields 0. For 0x540 the shift gives 5 and the mask keeps 16
        // bits, which undoes errorCode.
        if (MARK_BUSINESS != (status & MARK_BUSINESS)) {
            return 0;
        }
        // 去掉低字节标记，取16位错误码
        int error = status >> 8;
        error &= 0xffff;
        return error;
    }

    @SuppressWarnings("unchecked")
    public <E> E getResult() {
        return (E) result;
    }

    public int getResultInt() {
        if (result == null) {
            return 0;
        }
        // Same narrowing as Request.getParameterInt: null gives 0, a Long is cut with intValue,
        // and any type other than Integer throws ClassCastException.
        if (result instanceof Long) {
            return ((Long) result).intValue();
        }
        return (Integer) result;
    }

    public String getMessage() {
        final StringBuilder s = new StringBuilder(64);
        s.append("{s-x");
        Misc.toHex(status, s);
        s.append(":\"");
        // A null result leaves the quotes empty after the hex status.
        if (result != null) {
            s.append(result);
        }
        s.append("\"}");
        return s.toString();
    }

    public String toString() {
        final StringBuilder s = new StringBuilder(64);
        s.append("{id:").append(id);
        // The status is printed only when it is not STATUS_OK, and the result only when it is
        // non-null.
        if (!isSuccess()) {
            s.append(",s:");
            Misc.toHex(status, s);
        }
        if (result != null) {
            s.append(",ret:").append(result);
        }
        s.append("}");
        return s.toString();
    }

    // ///////////////////RemoteInfo////////////////
    protected RemoteInfo m_RemoteInfo = RemoteInfo._nil;

    /**
     * Starts as RemoteInfo._nil, so it is non-null unless setRemoteInfo is given null.
     */
    public RemoteInfo getRemoteInfo() {
        return m_RemoteInfo;
    }

    public void setRemoteInfo(final RemoteInfo ri) {
        m_RemoteInfo = ri;
    }

    // ////////////////工厂///////////////

    public static Response success(final int id) {
        return new Response(id, STATUS_OK, null);
    }

    public static Response success(final int id, final Object result) {
        return new Response(id, STATUS_OK, result);
    }

    public static Response fail(final int id) {
        return new Response(id, STATUS_FAIL, null);
    }

    public static Response fail(final int id, final String msg) {
        return new Response(id, STATUS_FAIL, msg);
    }

    /**
     * 处理逻辑错误
     */
    public static Response error(final int id, final int errCode, final String msg) {
        // errCode goes through errorCode, so an out-of-range value throws before any response
        // exists. The status is a business-error code, not STATUS_FAIL.
        return new Response(id, errorCode(errCode), msg);
    }

    /**
     * 内部异常
     */
    public static Response exception(final int id, final Throwable e) {
        // A null throwable gives a null result; otherwise the result is e.toString().
        return new Response(id, ERROR_INTERNAL, e == null ? null : e.toString());
    }

    public static Response nil(final int id) {
        // id 0 returns the one shared NULL instance; any other id builds a new one.
        if (id == 0) {
            return NULL;
        }
        return new Response(id, STATUS_NULL, null);
    }

    public static Response nil(final int id, final String note) {
        // The shared instance is used only when id is 0 and the note is empty by Misc.isEmpty; any
        // note forces a new instance, even for id 0.
        if (id == 0 && Misc.isEmpty(note)) {
            return NULL;
        }
        return new Response(id, STATUS_NULL, note);
    }

    public static Response nothing() {
        return NOTHING;
    }

    public static Response eof(final int id) {
        // Same sharing rule as nil: id 0 returns the shared EOF instance.
        if (id == 0) {
            return EOF;
        }
        return new Response(id, STATUS_EOF, null);
    }

    public static Response denied(final int id, final String msg) {
        return new Response(id, ERROR_ACCESS_DENIED, msg);
    }

    public static Response unmodified(final int id) {
        return new Response(id, STATUS_UNMODIFIED, null);
    }

    public static Response stream(final InputStream in) {
        // Stream responses always carry id 0, with the InputStream as the result.
        return new Response(0, STATUS_STREAM, in);
    }

    public static Response unavailable(final int id, final String msg) {
        return new Response(id, ERROR_UNAVAILABLE, msg);
    }
}
