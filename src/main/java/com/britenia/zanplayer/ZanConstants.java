/*
 * Declares an empty final class with no members or behavior.
 */
package com.britenia.zanplayer;

public final class ZanConstants {
}
