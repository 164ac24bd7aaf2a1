/*
 * Carries one event record: an endpoint string, a long timestamp, an object name and content text.
 * It has no setters, so the fields are filled by subclasses, same-package code or field injection.
 */
package com.norsato.tern.manage;

import javax.annotation.Resource;

public class Event {

    @Resource
    protected String m_Endpoint;

    @Resource
    protected long m_Timestamp;

    @Resource
    protected String m_Object;

    @Resource
    protected String m_Content;

    public Event() {
    }

    public String getEndpoint() {
        return m_Endpoint;
    }

    public long getTimestamp() {
        return m_Timestamp;
    }

    public String getObject() {
        return m_Object;
    }

    public String getContent() {
        return m_Content;
    }

}
