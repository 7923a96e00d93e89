package com.branera.amplifi.device.events;

/**
 * Posted when the list of firmware updates has been loaded, for the update dialog to refresh.
 */
public class UpdateDialogEvent {
}
