/*
 * Callback interface receiving each digit the user selects, as an int.
 */
package com.apple.movetoios.view;

interface DigitListener {
    void onDigitSelected(int digit);
}
