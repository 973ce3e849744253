/*
 * Supplies an AdLoader, which loads from a URL with a context.
 */
package com.my.target.adengine;

public interface LoaderProvider {
    AdLoader getLoader();
}
