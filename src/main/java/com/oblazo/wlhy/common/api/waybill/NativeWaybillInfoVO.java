/*
 * Groups a list of waybills with a single location distance value.
 */
package com.oblazo.wlhy.common.api.waybill;

import java.util.List;

import lombok.Data;

@Data
public class NativeWaybillInfoVO{
    /**运单集合*/
    private List<NativeWaybillVo> waybillList;
    /**位置距离*/
    private Float locationDistance;

}
