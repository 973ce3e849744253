package com.cleversolutions.ads.mediation

interface BoolStringChecker {

    /**
     * A nullable result allows a third answer, null, besides true and false.
     */
    fun checkKey(key: String): Boolean?

    fun checkValue(value: String): Boolean?

    fun checkFormat(value: String): Boolean?

}
