package com.norsato.tern.log;

import com.norsato.tern.ResultPage;

import java.util.Date;

/**
 * 日志
 *
 */
public interface Logger {

    /**
     * 写log
     *
     * @param id
     * @param user
     * @param action
     * @param sysdes
     * @param note
     */
    void writeLog(String id, String user, String action, String sysdes, String note);

    /**
     * 写log
     *
     * @param id
     * @param user
     * @param action
     * @param note       通常为指定的用户说明
     */
    void writeLog(String id, String user, String action, String note);

    /**
     * 写log
     *
     * @param id
     * @param user
     * @param action
     * @param what  动作对象
     * @param note
     */
    void writeLog(int id, String user, String action, String what, String note);

    /**
     * 写log
     *
     * @param id
     * @param user
     * @param action
     * @param what  动作对象
     */
    void writeLog(int id, String user, String action, String what);

    /**
     * 写log
     *
     * @param id
     * @param version
     * @param user
     * @param action
     * @param what  动作对象
     * @param note
     */
    void writeLog(int id, int version, String user, String action, String what, String note);

    /**
     * 写log
     *
     * @param id
     * @param version
     * @param user
     * @param action
     * @param what  动作对象
     */
    void writeLog(int id, int version, String user, String action, String what);

    /**
     * 在非新建id中，可以使用本方法
     *
     * @param log
     */
    void writeLog(Log log);

    /**
     * Logs of one target id; the int overloads presumably match the plain id, with version
     * formatted like foramtTarget.
     */
    ResultPage<Log> getLogs(String id);

    ResultPage<Log> getLogs(int id);

    ResultPage<Log> getLogs(int id, int version);

    ResultPage<Log> searchLogs(String condition, Date start, Date end);

}
