package com.sydarex.emoji.keyboard.theme.promotion.entry;

/**
 * The theme's combo and the package of each companion app.
 */
public class ThemeTypeInformation {
    public String type;
    public String keyboard;
    public String message;
    public String callerId;
    public String textFun;
}
