/*
 * Joins the waybill numbers of an array or list of shipping notes into one string for logs. The
 * array form wraps the array without copying and passes null through; both forms leave the
 * formatting to LocationApi.getSendShippingNoteNumbers.
 */
package com.oblazo.wlhy.util;

import com.hdgq.locationlib.entity.ShippingNoteInfo;
import com.oblazo.wlhy.location.LocationApi;

import java.util.Arrays;
import java.util.List;

/**
 * 运单号拼接, 用于日志
 */
public class WaybillUtils {

    /** "A,B,C"; null gives "" */
    public static String toWaybillNosStr(ShippingNoteInfo[] shippingNoteInfos) {
        return toWaybillNosStr(shippingNoteInfos == null ? null : Arrays.asList(shippingNoteInfos));
    }

    public static String toWaybillNosStr(List<ShippingNoteInfo> shippingNoteInfos) {
        return LocationApi.getSendShippingNoteNumbers(shippingNoteInfos);
    }
}
