package com.branera.amplifi.line6logic;

/**
 * How a parameter is shown in a slider row. Continuous types move freely between the control
 * minimum and maximum; discrete types stop on the integers in that range.
 */
public enum SliderType {
    kContinuousType_Slider,
    /** A continuous slider paired with a tempo-sync switch (delay time, modulation speed). */
    kContinuousType_SliderWithSwitch,
    kContinuousType_TapTempo,
    kDiscreteType_Slider,
    /** A discrete slider whose value is shown as an image (see ParamImageListType). */
    kDiscreteType_SliderWithImageValue
}
