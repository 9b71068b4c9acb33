/*
 * Lets desktop messages replace a widget's shown text without knowing the widget's type.
 */
package com.draterix.remote.widgets;

/** A widget whose text the desktop sets. */
public interface TextUpdatable {
    void setTextFromNetwork(String text);
}
