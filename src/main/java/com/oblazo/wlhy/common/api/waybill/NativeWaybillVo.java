/*
 * Describes one waybill: its number, status text, shipper and carrier status codes, and first-load
 * and last-unload coordinates.
 */
package com.oblazo.wlhy.common.api.waybill;

import lombok.Data;

@Data
public class NativeWaybillVo {
    /** 运单号 */
    private String waybillNo;

    /** 运单状态 */
    private String waybillStatus;

    /** 托运人状态 */
    private Integer shipperStatus;
    /** 承运人状态 */
    private Integer carrierStatus;

    /** 装货地址 */
    private LocationInfoVO firstLoadLocation;

    /** 卸货地址 */
    private LocationInfoVO lastUnloadLocation;

}
