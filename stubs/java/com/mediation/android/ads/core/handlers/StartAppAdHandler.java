package com.mediation.android.ads.core.handlers;

/** Stand-in for the ad mediation SDK's StartApp handler (ad service, not rebuilt). */
public class StartAppAdHandler extends AdHandler {
}
