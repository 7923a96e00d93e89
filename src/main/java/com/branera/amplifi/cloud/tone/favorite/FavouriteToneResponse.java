package com.branera.amplifi.cloud.tone.favorite;

/**
 * Answer to favouriteTone and unfavouriteTone.
 */
public class FavouriteToneResponse {
}
