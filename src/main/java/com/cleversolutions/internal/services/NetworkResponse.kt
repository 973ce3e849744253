package com.cleversolutions.internal.services

import org.json.JSONObject

/**
 * Result of an HTTP request: status code, JSON body (null when empty) and the I/O error if any.
 */
class NetworkResponse(val code: Int, val json: JSONObject?, val error: Throwable?)
