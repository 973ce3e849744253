package com.my.target.adengine;

import android.content.Context;

/**
 * Интерфейс для загрузки рекламы с сервера
 */
public interface AdLoader {

    void load(String url, Context context);

    void setListener(LoadCallback loadCallback);

    /**
     * Declares no methods, so setListener delivers nothing through this type itself.
     */
    interface LoadCallback {
    }
}
