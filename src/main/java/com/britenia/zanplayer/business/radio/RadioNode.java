/*
 * Holds a radio entry's id and name; both start as empty strings.
 */
package com.britenia.zanplayer.business.radio;

final public class RadioNode {

    public String id = "";
    public String name  = "";

}
