/*
 * Adds a setter for the is_hd_tone column to the tone update builder's pending values.
 */
package com.branera.amplifi.device.data.helpers;

public class ProductSpecificToneUpdateBuilder extends ToneUpdateBuilder {

	public void markToneAsHD(boolean isHD){
		contentValues.put("is_hd_tone", isHD);
	}

}
