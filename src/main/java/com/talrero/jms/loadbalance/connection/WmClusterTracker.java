package com.talrero.jms.loadbalance.connection;

/**
 * Holds the enabled tracker categories.
 */
public class WmClusterTracker
{
    /** Enabled categories of the tracker. */
    private String[] categories;

    /**
     * Set enabled categories of the tracker.
     *
     * @param categories
     *                   Enabled categories.
     */
    public void setTrackerCategories(String categories[])
    {
        // The array is stored as given, without a copy, so later changes by the caller show
        // through. A null array is accepted.
        this.categories = categories;
    }
}
