/*
 * Extends the tone insert builder so new rows also set is_hd_tone: true when built from plain
 * fields, and the Tone's own isHDTone() value when built from a Tone.
 */
package com.branera.amplifi.device.data.helpers;

import com.branera.amplifi.cloud.tones.Tone;

public class ProductSpecificToneAddBuilder extends ToneAddBuilder {

	@Override
	public void init(String name, String song, String style, String subStyle, String comments, String band, String guitarist,
	                 String author, long modifiedDateMillis, byte[] presetBlob){
		super.init(name, song, style, subStyle, comments, band, guitarist, author, modifiedDateMillis, presetBlob);

		contentValues.put("is_hd_tone", true);
	}

	@Override
	public void initFromTone(Tone tone){
		super.initFromTone(tone);

		contentValues.put("is_hd_tone", tone.isHDTone());
	}
}
