package houseads.mediation.sdk.core.common.network;

/** Stand-in for the house-ads SDK's networks (ad service, not rebuilt); DUMMY stands for none. */
public enum AdNetwork {
    ADMOB, STARTAPP, FACEBOOK, APPNEXT, DUMMY
}
