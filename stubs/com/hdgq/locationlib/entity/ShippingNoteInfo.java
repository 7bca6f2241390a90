package com.hdgq.locationlib.entity;

import lombok.Data;

/**
 * Stand-in for the transport location SDK's waybill entry. interval is in milliseconds.
 */
@Data
public class ShippingNoteInfo {
    private String shippingNoteNumber;
    private String serialNumber;
    private String startCountrySubdivisionCode;
    private String endCountrySubdivisionCode;
    private Double startLongitude;
    private Double startLatitude;
    private Double endLongitude;
    private Double endLatitude;
    private String startLocationText;
    private String endLocationText;
    private String vehicleNumber;
    private String driverName;
    private long interval;
}
