package com.my.target.adengine;

/**
 * Произвольный интерфейс рекламы, загружаемый с сервера
 */
public interface BaseAd {

    // Сообщить что больше рекламу не будем использовать
    void destroy();
}
