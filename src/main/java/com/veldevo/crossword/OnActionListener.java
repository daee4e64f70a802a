/*
 * Single-method callback that NewUserAuthManager runs when the subscription-pause dialog's store
 * button is pressed.
 */
package com.veldevo.crossword;

public interface OnActionListener {
    void action();
}
