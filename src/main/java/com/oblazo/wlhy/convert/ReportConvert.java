/*
 * Builds the one-element ShippingNoteInfo array for the location library from a ReportDTO. Only
 * the first bill in the DTO's shipping note list is read, and its route codes, coordinates and
 * place texts are copied field by field. The vehicle number and driver name come from the DTO
 * itself.
 */
package com.oblazo.wlhy.convert;

import com.oblazo.wlhy.model.ReportBillDTO;
import com.oblazo.wlhy.model.ReportDTO;
import com.hdgq.locationlib.entity.ShippingNoteInfo;

public class ReportConvert {

    public static ShippingNoteInfo[] convert(ReportDTO reportDTO){
        ReportBillDTO bill = reportDTO.getShippingNoteInfos().get(0);

        ShippingNoteInfo shippingNoteInfo = new ShippingNoteInfo();
        shippingNoteInfo.setShippingNoteNumber(bill.getShippingNoteNumber());
        shippingNoteInfo.setSerialNumber(bill.getSerialNumber());
        shippingNoteInfo.setStartCountrySubdivisionCode(bill.getStartCountrySubdivisionCode());
        shippingNoteInfo.setEndCountrySubdivisionCode(bill.getEndCountrySubdivisionCode());
        shippingNoteInfo.setStartLongitude(bill.getStartLongitude());
        shippingNoteInfo.setStartLatitude(bill.getStartLatitude());
        shippingNoteInfo.setEndLongitude(bill.getEndLongitude());
        shippingNoteInfo.setEndLatitude(bill.getEndLatitude());
        shippingNoteInfo.setStartLocationText(bill.getStartLocationText());
        shippingNoteInfo.setEndLocationText(bill.getEndLocationText());
        shippingNoteInfo.setVehicleNumber(reportDTO.getVehicleNumber());
        shippingNoteInfo.setDriverName(reportDTO.getDriverName());
        // The array always has exactly one entry, however many bills the DTO holds.
        return new ShippingNoteInfo[]{shippingNoteInfo};
    }

}
