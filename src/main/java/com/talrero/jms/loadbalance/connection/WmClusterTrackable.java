package com.talrero.jms.loadbalance.connection;

/**
 * JMS object that can be tracked by WmClusterTracker.
 */
public interface WmClusterTrackable
{

    /**
     * Register tracker with this object.
     *
     * @param tracker
     *                WmClusterTracker to register.
     */
    public void setTracker(WmClusterTracker tracker);

    /**
     * Set tracker categories used by this object.
     *
     * @param categories
     *                   Tracker categories used by this object.
     */
    public void setTrackerCategories(String[] categories);
}
