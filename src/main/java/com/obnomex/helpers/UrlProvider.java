/*
 * Lets an implementer supply a URL string through provideUrl.
 */
package com.obnomex.helpers;

/**
 * An item with a display label (for example an option's or a group's name).
 */
public interface UrlProvider {
    String provideUrl();
}
