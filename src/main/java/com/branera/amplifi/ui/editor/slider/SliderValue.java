package com.branera.amplifi.ui.editor.slider;

/**
 * One entry of a processor's slider list: a single parameter (SingleSliderValue) or a
 * tempo-sync pair of parameters shown in one row (GroupSliderValue).
 */
public abstract class SliderValue {
}
