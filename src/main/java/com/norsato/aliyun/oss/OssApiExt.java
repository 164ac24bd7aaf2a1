/*
 * Makes the storage OssApiExt available in this package; its only constructor hands the OssApi to
 * the superclass.
 */
package com.norsato.aliyun.oss;

public class OssApiExt extends com.norsato.aliyun.oss.storage.OssApiExt {

    public OssApiExt(OssApi api) {
        super(api);
    }

}
