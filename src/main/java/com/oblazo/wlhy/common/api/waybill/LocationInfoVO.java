/*
 * Holds one point as longitude and latitude, both nullable Double values.
 */
package com.oblazo.wlhy.common.api.waybill;

import lombok.Data;

@Data
public class LocationInfoVO {
    /**经度*/
    private Double longitude;
    /**纬度*/
    private Double latitude;

}
