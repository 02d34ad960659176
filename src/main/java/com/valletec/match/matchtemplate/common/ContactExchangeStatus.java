/*
 * States a contact exchange can be in, from idle to its outcome.
 */
package com.valletec.match.matchtemplate.common;

public enum ContactExchangeStatus {
    IDLE, PROCESSING, SUCCESS, FAILURE, DECLINED
}
