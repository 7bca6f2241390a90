/*
 * Carries one waybill's two identifiers with the start and end region codes, coordinates and place
 * descriptions; ReportDTO holds a list of these.
 */
package com.oblazo.wlhy.model;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString; the coordinates are boxed
 * Double, so any may be null.
 */
@Data
public class ReportBillDTO {

    /*
    运单号
     */
    private String shippingNoteNumber;
    /*
    运单编号
     */
    private String serialNumber;

    /*
    起点所属地区编号
     */
    private String startCountrySubdivisionCode;

    /*
    中止点所属地区编号
     */
    private String endCountrySubdivisionCode;

    /*
    开始经度
     */
    private Double startLongitude;

    /*
    开始维度
     */
    private Double startLatitude;

    /*
    结束经度
     */
    private Double endLongitude;

    /*
    结束维度
     */
    private Double endLatitude;

    /*
    开始文字描述
     */
    private String startLocationText;

    /*
    结束文字描述
     */
    private String endLocationText;
}
