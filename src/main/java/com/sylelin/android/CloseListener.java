/*
 * Callback that APP_UI invokes when its close button is tapped.
 */
package com.sylelin.android;

public abstract interface CloseListener
{
  public abstract void onClose();
}
