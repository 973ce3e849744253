package com.my.target.adengine;

import java.util.Map;

/**
 * Общий интерфейс для запросов рекламы
 */
public interface AdRequest2 {

    String getPayload();

    int getAge();

    String getPlacementId();

    int getGender();

    /**
     * Server parameters are string-to-string pairs; other values need converting by the caller.
     */
    Map<String,String> getServerParams();
}
