/*
 * Names the three kinds of row the navigation drawer can show.
 */
package com.branera.amplifi.ui.drawer;

/**
 * Kind of drawer row: a section header, a plain row with icon and label, or a row with a
 * status line under the label.
 */
public enum ItemType {
    HEADER,
    SIMPLE,
    SUB
}
