/*
 * Lets integer values from the network move a widget without knowing the widget's type.
 */
package com.draterix.remote.widgets;

/** A widget whose integer value the desktop sets. */
public interface UpdatableWidget {
    void setValueFromNetwork(int value);
}
