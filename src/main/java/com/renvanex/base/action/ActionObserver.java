/*
 * Base for listeners that an ActionSupport calls after its request ends. Subclasses must handle
 * success; failure by default only logs.
 */
package com.renvanex.base.action;

import android.util.Log;

/**
 * Hears how one action's request ended. onSuccess gets what the action made of the answer.
 */
public abstract class ActionObserver
{
    /**
     * The action this observer was made for, so a subclass can read its state.
     */
    protected final ActionSupport action;

    public ActionObserver(ActionSupport action)
    {
        this.action = action;
    }

    public abstract void onSuccess(Object message);

    public void onFailure(int code, String msg)
    {
        Log.w("ActionObserver", "action failure " + code + " " + msg);
    }
}
