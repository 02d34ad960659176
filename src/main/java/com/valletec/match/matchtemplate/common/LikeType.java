/*
 * Two values, User and Company, named in mixed case unlike the other enums here.
 */
package com.valletec.match.matchtemplate.common;

public enum LikeType {
    User,
    Company
}
