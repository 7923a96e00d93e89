/*
 * Contract that the drawer's screens use to navigate and to ask about the drawer, implemented by
 * MainActivity. setTitle matches Activity's own method, so an activity meets it without writing
 * one.
 */
package com.branera.amplifi.ui.drawer;

import android.support.v4.app.Fragment;

/**
 * What a screen needs from the activity that hosts the navigation drawer.
 */
public interface DrawerActivityInterface {

    /**
     * Replaces the screen shown in the main container.
     */
    void changeFragment(Fragment fragment, boolean addToBackStack);

    /**
     * Adds a screen on top of the current one; the back-stack entry is named with the tag.
     */
    void addFragment(Fragment fragment, boolean addToBackStack, String tag);

    boolean isDrawerOpen();

    void setTitle(CharSequence title);
}
