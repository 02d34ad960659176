/*
 * Wraps the list read from the JSON key maps, which is null when the key is absent.
 */
package com.valletec.match.matchtemplate.models;

import java.util.List;

public class Maps {
    public List<Map> maps;
}
