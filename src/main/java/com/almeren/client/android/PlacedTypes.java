/*
 * Declares enums for location accuracy modes and gender values.
 */
package com.almeren.client.android;

public class PlacedTypes {

    public enum LocationAccuracy { DEFAULT, CONSERVATIVE, PRECISE, PASSIVE }
    public enum Gender { UNSPECIFIED, MALE, FEMALE }

}
