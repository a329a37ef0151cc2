/*
 * Holds one native ad's display content (text fields, icon and image URLs, a rating) plus its
 * impression and click tracker URL lists, the adapter it came with and a Facebook NativeAd. The
 * fields are package-private, so classes in this package can fill them directly as well as through
 * the setters. Click trackers are added one at a time, while impression trackers are replaced as a
 * whole list.
 */
package com.smaato.soma.internal.nativead;

import com.facebook.ads.NativeAd;
import com.smaato.soma.adapter.AdAdapter;

import java.util.Vector;

public class NativeAdData {

    String title;
    String body;
    String callToAction;
    String iconUrl;
    String imageUrl;
    String socialContext;
    float rating;
    private AdAdapter adapter;
    /**
     * Starts as an empty Vector, so the getter returns non-null unless setImpressionTrackers is
     * given null.
     */
    Vector<String> impressionTrackers = new Vector<String>();
    Vector<String> clickTrackers = new Vector<String>();
    /**
     * No setter exists, so only same-package code can assign this; otherwise getNativeAd returns
     * null.
     */
    NativeAd nativeAd;

    /**
     * Returns the live Vector, not a copy, so callers' changes alter this ad's trackers.
     */
    public Vector<String> getClickTrackers() {
        return clickTrackers;
    }

    /**
     * Stores the caller's reference, so later edits to that Vector show up here.
     */
    public void setImpressionTrackers(final Vector<String> impressionTrackers) {
        this.impressionTrackers = impressionTrackers;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(final String title) {
        this.title = title;
    }

    public final String getBody() {
        return this.body;
    }

    public final void setBody(final String body) {
        this.body = body;
    }

    public final String getCallToAction() {
        return this.callToAction;
    }

    public final void setCallToAction(final String callToAction) {
        this.callToAction = callToAction;
    }

    public final String getIconUrl() {
        return this.iconUrl;
    }

    public final void setIconUrl(final String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public final String getImageUrl() {
        return this.imageUrl;
    }

    public final void setImageUrl(final String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public final String getSocialContext() {
        return this.socialContext;
    }

    public final void setSocialContext(final String socialContext) {
        this.socialContext = socialContext;
    }

    public final float getRating() {
        return this.rating;
    }

    public final void setRating(final float rating) {
        this.rating = rating;
    }

    public final Vector<String> getImpressionTrackers() {
        return this.impressionTrackers;
    }

    /**
     * Appends without checking for duplicates or null.
     */
    public final void addClickTracker(final String clickTrackUrl) {
        this.clickTrackers.add(clickTrackUrl);
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public AdAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(AdAdapter adapter) {
        this.adapter = adapter;
    }
}
