/*
 * Exception carrying a failure code, also used as its message.
 */
package cn.valvotix.app

internal class WebsiteUpdateFailure(val code: String) : Exception(code)
