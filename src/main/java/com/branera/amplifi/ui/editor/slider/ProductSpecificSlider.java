/*
 * Picks the slider's thumb, track and plain-track drawables from the processor type, on top of the
 * Slider behaviour it inherits. initSliderColors records the type and assigns three inherited
 * resource-ID fields; it loads no drawables itself. Several types share one set: DELAY and
 * DELAY_HD, SYNTH and SYNTH_HD, STOMP and STOMP_HD, and REVERB and REVERB_HD. EQ borrows the
 * compressor set. AMP and AMP_HD get separate sets. Any type without its own case falls through to
 * the general set.
 */
package com.branera.amplifi.ui.editor.slider;

import android.content.Context;
import android.util.AttributeSet;

import com.branera.amplifi.R;
import com.branera.amplifi.ui.editor.processor.ProcessorType;

public class ProductSpecificSlider extends Slider {

    public ProductSpecificSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    public ProductSpecificSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public ProductSpecificSlider(Context context) {
        super(context);

    }

    /**
     * Stores the type before choosing drawables, so the recorded type and the chosen resources
     * always agree. A null type throws NullPointerException at the switch, which is standard Java
     * behaviour for a switch on an enum. Each case sets all three fields, so none keeps a value
     * from an earlier call.
     */
    protected void initSliderColors(ProcessorType type){

        this.type=type;

        switch (type){
            case AMP:
                thumbResId=R.drawable.slider_thumb_red;
                trackResId=R.drawable.slider_track_red;
                trackPlainResId=R.drawable.slider_track2_red;
                break;
            // Unlike the other HD types, which share drawables with their base type, AMP_HD has
            // its own blue set apart from AMP's red set.
            case AMP_HD:
                thumbResId=R.drawable.slider_thumb_amp_blue;
                trackResId=R.drawable.slider_track_amp_blue;
                trackPlainResId=R.drawable.slider_track2_amp_blue;
                break;
            case COMPRESSOR:
                thumbResId=R.drawable.slider_thumb_comp;
                trackResId=R.drawable.slider_track_comp;
                trackPlainResId=R.drawable.slider_track2_comp;
                break;
            case DELAY:
            case DELAY_HD:
                thumbResId=R.drawable.slider_thumb_delay;
                trackResId=R.drawable.slider_track_delay;
                trackPlainResId=R.drawable.slider_track2_delay;
                break;
            case SYNTH:
            case SYNTH_HD:
                thumbResId=R.drawable.slider_thumb_synth;
                trackResId=R.drawable.slider_track_synth;
                trackPlainResId=R.drawable.slider_track2_synth;
                break;
            case MOD:
                thumbResId=R.drawable.slider_thumb_mod;
                trackResId=R.drawable.slider_track_mod;
                trackPlainResId=R.drawable.slider_track2_mod;
                break;
            case VOLUME:
                thumbResId=R.drawable.slider_thumb_vol;
                trackResId=R.drawable.slider_track_vol;
                trackPlainResId=R.drawable.slider_track2_vol;
                break;
            case WAH:
                thumbResId=R.drawable.slider_thumb_wah;
                trackResId=R.drawable.slider_track_wah;
                trackPlainResId=R.drawable.slider_track2_wah;
                break;
            // EQ has no drawables of its own and reuses the compressor thumb and tracks, so EQ and
            // COMPRESSOR sliders look the same.
            case EQ:
                thumbResId=R.drawable.slider_thumb_comp;
                trackResId=R.drawable.slider_track_comp;
                trackPlainResId=R.drawable.slider_track2_comp;
                break;
            // Here the plain track and the normal track are the same drawable, so EQ_GAIN sliders
            // have no separate plain-track look.
            case EQ_GAIN:
                thumbResId=R.drawable.slider_thumb_eqgain;
                trackResId=R.drawable.slider_track_eqgain;
                trackPlainResId=R.drawable.slider_track_eqgain;
                break;
            case STOMP:
            case STOMP_HD:
                thumbResId=R.drawable.slider_thumb_stomp;
                trackResId=R.drawable.slider_track_stomp;
                trackPlainResId=R.drawable.slider_track2_stomp;
                break;
            case REVERB:
            case REVERB_HD:
                thumbResId=R.drawable.slider_thumb_reverb;
                trackResId=R.drawable.slider_track_reverb;
                trackPlainResId=R.drawable.slider_track2_reverb;
                break;
            case FX_LOOP:
                thumbResId=R.drawable.slider_thumb_fxloop;
                trackResId=R.drawable.slider_track_fxloop;
                trackPlainResId=R.drawable.slider_track2_fxloop;
                break;
            // Catches every processor type not listed above, including any types added to the enum
            // later, so the three fields are always assigned.
            default:
                thumbResId=R.drawable.slider_thumb_general;
                trackResId=R.drawable.slider_track_general;
                trackPlainResId=R.drawable.slider_track2_general;
                break;
        }

    }
}
