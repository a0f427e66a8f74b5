/*
 * Callbacks a navigation bar fires when next or previous is triggered.
 */
package com.elbeno.copymydata.ui;

interface NavigationEvent 
{
    void Next ();
    void Prev ();      
}
