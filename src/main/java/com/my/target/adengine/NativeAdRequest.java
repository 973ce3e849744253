/*
 * Adds a cache policy and a menu factory to the common ad request.
 */
package com.my.target.adengine;

import com.my.target.common.menu.MenuFactory;

/**
 * Интерфейс нативной рекламы
 */
public interface NativeAdRequest extends AdRequest2 {

    int getCachePolicy();

    MenuFactory getMenuFactory();
}
