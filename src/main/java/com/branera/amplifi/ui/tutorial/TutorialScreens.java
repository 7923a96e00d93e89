/*
 * Lists the tutorial screens in display order. Each constant holds the drawable resource for its
 * screen, and TOUR0 to TOUR6 follow declaration order.
 */
package com.branera.amplifi.ui.tutorial;

import com.branera.amplifi.R;

public enum TutorialScreens {

    TOUR0(R.drawable.tour0),

    TOUR1(R.drawable.tour1),
    TOUR2(R.drawable.tour2),
    TOUR3(R.drawable.tour3),

    TOUR4(R.drawable.tour4),
    TOUR5(R.drawable.tour5),
    TOUR6(R.drawable.tour6);

    private final int drawableId;

    TutorialScreens(int drawableId) {
        this.drawableId = drawableId;
    }

    public int getDrawableId() {
        return drawableId;
    }

}
