package com.branera.amplifi.device.data;

/**
 * Base of the product's preset-entry definitions (the product variant adds its own column names).
 */
public class PresetEntry {
}
