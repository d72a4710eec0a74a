package com.mediation.android.ads.core.handlers;

/** Stand-in for the ad mediation SDK's networks (ad service, not rebuilt); DUMMY stands for none. */
public enum AdNetwork {
    ADMOB, STARTAPP, FACEBOOK, APPNEXT, DUMMY
}
