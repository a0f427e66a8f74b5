/*
 * Contract for a navigation bar: button visibility and adding or removing NavigationEvent
 * listeners.
 */
package com.elbeno.copymydata.ui;

public interface NavigationBarInterface 
{
    void setNavigationButtonVisibility(boolean isPrev, boolean isNext);
    void setOnNavigationListner(NavigationEvent listner);    
    void removeOnNavigationListner(NavigationEvent listner);
}
