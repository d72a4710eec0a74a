package com.mediation.android.ads.core.handlers;

/** Stand-in for the ad mediation SDK's Appnext handler (ad service, not rebuilt). */
public class AppnextAdHandler extends AdHandler {
}
