/*
 * Empty final class with no fields or methods, and no subclasses possible.
 */
package com.britenia.zanplayer.business.player;

public final class Player {}
