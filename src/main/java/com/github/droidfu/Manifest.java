package com.github.droidfu;

/** 
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest { 
    public static final class permission {
        /**
         * Holds the app package's C2D_MESSAGE permission name as a string constant.
         */
        public static final String C2D_MESSAGE = "com.pridevik.posewithpuss.permission.C2D_MESSAGE";
    }
}
