/*
 * Adds a cache policy and a menu factory to the common ad request.
 */
package com.my.target.adengine;

import com.my.target.common.menu.MenuFactory;

/**
 * Интерфейс баннерной рекламы
 */
public interface BannerAdRequest extends AdRequest2 {
    int getCachePolicy();

    MenuFactory getMenuFactory();
}
