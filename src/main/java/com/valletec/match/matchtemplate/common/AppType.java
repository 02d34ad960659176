/*
 * The two kinds of app build.
 */
package com.valletec.match.matchtemplate.common;

public enum AppType {
    BRANDED,FREEMIUM
}
