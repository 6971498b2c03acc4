/*
 * Contract for items built in discrete steps up to a maximum, reporting a per-step status,
 * completion and whether the next step can proceed.
 */
package com.ixvavik.factory.items;

public interface Buildable
{
    public static enum BuildStatus
    {
        CAN_BUILD,
        MISSING_MATS,
        ITEM_COMPLETE,
        ITEM_MAX
    };
    
    public BuildStatus getBuildStatus( int step );
    
    public boolean isBuilt();
    public int getBuildStepMax();
    public int getBuildStepCurrent();
    public boolean canBuildNext();
    public void build();
}
