/*
 * Fills one row of a tone list and wires its actions. The row shows the name, author, HD mark and
 * a rating bar. Touching the bar sets or clears the user's rating through the rate loader. Tapping
 * the arrow opens the editor if that tone was the last one requested, or starts downloading it
 * first. latestToneId, waitingForToneToDownload and searchDim are state shared with the base
 * class, which this code updates.
 */
package com.branera.amplifi.ui.tones;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.branera.amplifi.R;
import com.branera.amplifi.cloud.tones.Tone;
import com.branera.amplifi.cloud.tones.TonesSearchResponseEvent;
import com.branera.amplifi.ui.custom.TwoColorRatingBar;
import com.squareup.otto.Subscribe;

/**
 * Extends base class for specific needs of product variant
 */
public abstract class ProductSpecificToneActionsFragment extends ToneActionsFragment {

    @Override
    protected View setUpCommonControls(View convertView, final Tone currentTone) {
        // Common elements for personal and all tones
        TextView tv_name = (TextView) convertView.findViewById(R.id.tv_tone_name);
        TextView tv_author = (TextView) convertView.findViewById(R.id.tv_author_name);
        tv_name.setSelected(true);

        final TwoColorRatingBar rb_rating = (TwoColorRatingBar) convertView.findViewById(R.id.rb_tone_rating);

        View iv_openArrow = convertView.findViewById(R.id.iv_open_tone_arrow);
        
        final ImageView hdIndicator = (ImageView) convertView.findViewById(R.id.hd_indicator);

        // With a null tone the row is returned with no text, rating or listeners set here.
        if (currentTone != null) {

            tv_name.setText(currentTone.getName());
            tv_author.setText(currentTone.getAuthor());

            // INVISIBLE rather than GONE keeps the indicator's space, so rows line up whether or
            // not a tone is HD.
            hdIndicator.setVisibility(currentTone.isHDTone() ? View.VISIBLE : View.INVISIBLE);

            // The drawable shows which rating is on screen: the ratingstars drawable for the
            // user's own rating, and the white stars for the overall rating.
            if (currentTone.hasUserRating()) {
                // set rating as user's rating
                rb_rating.setRating(currentTone.getUserRating());
                rb_rating.setProgressDrawable(rb_rating.tileify(getResources().getDrawable(
                        R.drawable.ratingstars), false));
            } else {
                rb_rating.setRating(currentTone.getRating());
                rb_rating.setProgressDrawable(rb_rating.tileify(
                        getResources().getDrawable(R.drawable.ratingstars_white), false));
            }



            // The id is copied into a final local so that both listeners can use it.
            final long currentToneId = currentTone.getId();
            // Touch listener needs to be overridden
            // because of rating change support 
            rb_rating.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Only the finger lift changes the rating. Returning true below consumes every
                    // event, so the bar's default touch handling never moves the rating.
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        int stars = rb_rating.getNumberOfStarsOnTouchEvent(motionEvent);
                        // another tap on rating is resetting the rating to 0
                        if (currentTone.hasUserRating() && stars == currentTone.getUserRating()) {
                            currentTone.setUsersRating("");
                            rb_rating.setRating(currentTone.getRating());
                            rb_rating.setProgressDrawable(rb_rating.tileify(
                                    getResources().getDrawable(R.drawable.ratingstars_white),
                                    false));
                            restartRateToneLoader(0, currentToneId);
                        } else {
                            currentTone.setUsersRating(String.valueOf(stars));
                            rb_rating.setRating(stars);
                            rb_rating.setProgressDrawable(rb_rating.tileify(
                                    getResources().getDrawable(R.drawable.ratingstars), false));
                            restartRateToneLoader(stars, currentToneId);
                        }
                    }
                    return true;
                }
            });

            iv_openArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Let's check whether we already have such tone
                    setToneAsChecked(currentTone);
                    // -1 means no tone has been requested yet. If this tone was the last one
                    // requested, the editor opens at once. Otherwise the waiting flag is set, the
                    // dim overlay is shown, this id is recorded and the tone is fetched, which
                    // makes a second tap on the same tone open the editor directly.
                    if (latestToneId != -1L
                            && latestToneId == currentToneId) {
                        openEditor();
                    } else {
                        waitingForToneToDownload = true;
                        searchDim.setVisibility(View.VISIBLE);
                        latestToneId = currentToneId;
                        restartGetToneLoader(currentToneId);
                    }

                }
            });
            
        }

        return convertView;
    }

    @Override
    @Subscribe
    public void searchResponse(TonesSearchResponseEvent searchResponse) {
        super.searchResponse(searchResponse);
    }

}
