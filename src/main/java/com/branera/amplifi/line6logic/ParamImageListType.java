package com.branera.amplifi.line6logic;

/**
 * Which image list a kDiscreteType_SliderWithImageValue slider shows. The display value is the
 * index into the list.
 */
public enum ParamImageListType {
    kParamImageListType_None,
    /** Four microphone images, index 0..3. */
    kParamImageListType_CabMic,
    /** Fourteen note lengths, index 0 the longest (whole note). */
    kParamImageListType_Note_Mod,
    /** Fourteen note lengths, index 0 the shortest (32nd note). */
    kParamImageListType_Note_Delay
}
