/*
 * Answers which general-ledger voucher fields a voucher template may change on built vouchers:
 * the header and entry properties of gl_voucher named in MODIFIABLE_FIELDS, in that order.
 */
package kd.fi.ai.mservice.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class InvokeBdCodeServiceImpl {
    /** Header fields first, then the entry fields (entry business date "ebizdate", entry summary "edescription"). */
    static final List<String> MODIFIABLE_FIELDS = Arrays.asList("bookeddate", "bizdate", "vouchertype", "attachment",
            "edescription", "ebizdate");

    public static List<IDataEntityProperty> getAllModifiableProperties() {
        MainEntityType voucher = EntityMetadataCache.getDataEntityType("gl_voucher");
        List<IDataEntityProperty> properties = new ArrayList<>();
        for (String key : MODIFIABLE_FIELDS) {
            IDataEntityProperty p = voucher.findProperty(key);
            if (p != null) {
                properties.add(p);
            }
        }
        return properties;
    }
}
