package com.mediation.android.ads.core.handlers;

/** Stand-in for the ad mediation SDK's Facebook handler (ad service, not rebuilt). */
public class FacebookAdHandler extends AdHandler {
}
