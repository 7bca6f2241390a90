/*
 * Bundles a platform token, enterprise and device codes, vehicle, driver and remark with a list of
 * ReportBillDTO waybills into one report.
 */
package com.oblazo.wlhy.model;

import java.util.List;

import lombok.Data;

/**
 * Lombok generates accessors, equals and hashCode over all seven fields.
 */
@Data
public class ReportDTO {

    /*
    所属平台token
     */
    private String token;

    /*
    上报企业编码
     */
    private String reportEnterpriseCode;

    /*
    设置编码
     */
    private String androidCode;

    /*
    所选车辆车牌号
     */
    private String vehicleNumber;

    /*
    司机姓名
     */
    private String driverName;

    /*
    上报运单信息
     */
    private List<ReportBillDTO> shippingNoteInfos;

    /*
    说明
     */
    private String remark;
}
