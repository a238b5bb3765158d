package com.cydefen.floatingButton;

/** The actions FloatingButtonService is started with (its intent filter in the manifest). */
public class FloatingButtonConstants {
    /**
     * Each value must equal an action in the service's manifest intent filter, or the start intent
     * finds no service.
     */
    public static final String ACTION_SHOW = "com.cydefen.floatingButton.action.SHOW";
    public static final String ACTION_HIDE = "com.cydefen.floatingButton.action.HIDE";
    public static final String ACTION_SET_NOTIFICATION = "com.cydefen.floatingButton.action.SET_NOTIFICATION";
    public static final String ACTION_CLEAR_NOTIFICATION = "com.cydefen.floatingButton.action.CLEAR_NOTIFICATION";
}
