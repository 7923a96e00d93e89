package com.branera.amplifi.ui.editor.events;

/**
 * Posted when the tweak assignment, its range or the pedal 2 assignment changed.
 */
public class TweakAssignChangeEvent {
}
