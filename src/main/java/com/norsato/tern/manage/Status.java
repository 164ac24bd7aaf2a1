/*
 * Pairs an endpoint's weight with a list of sibling endpoint records. The public constructor sets
 * both values, and the protected one leaves them to field injection. ResourceExt names EndpointVo
 * as the component of siblings.
 */
package com.norsato.tern.manage;

import com.norsato.tern.annotation.ResourceExt;
import com.norsato.tern.manage.vo.EndpointVo;

import java.util.List;

import javax.annotation.Resource;

public class Status {

    @Resource
    public int weight;

    @ResourceExt(component = EndpointVo.class)
    public List<EndpointVo> siblings;

    public Status(int w, List<EndpointVo> ss) {
        weight = w;
        siblings = ss;
    }

    protected Status() {
    }

    public int getWeight() {
        return weight;
    }

    public List<EndpointVo> getSiblings() {
        return siblings;
    }

    @Override
    public String toString() {
        // Siblings print through the list's own toString, or as "null" when unset.
        return new StringBuilder().
                append("{weight:").append(weight).
                append(",siblings:").
                append(siblings).
                append("}").
                toString();
    }

}
