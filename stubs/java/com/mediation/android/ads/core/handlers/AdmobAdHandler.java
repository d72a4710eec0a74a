package com.mediation.android.ads.core.handlers;

/** Stand-in for the ad mediation SDK's Admob handler (ad service, not rebuilt). */
public class AdmobAdHandler extends AdHandler {
}
