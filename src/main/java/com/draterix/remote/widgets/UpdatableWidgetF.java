/*
 * Lets fractional values from the network move a widget without knowing the widget's type.
 */
package com.draterix.remote.widgets;

/** A widget whose float value the desktop sets. */
public interface UpdatableWidgetF {
    void setValueFromNetworkF(float value);
}
