package com.obnomex.helpers;

/**
 * A labelled item a checkbox list can select.
 */
public interface Checkable extends UrlProvider {
    void setChecked(boolean checked);

    boolean isChecked();
}
