/*
 * Declares an empty public class with no fields or methods.
 */
package com.meldezo.player;

public class MyMediaBrowserService {}
