package com.lannoren.craft.theft.premium.entity;

/**
 * Life cycle of an ad as the ad callbacks report it.
 */
public enum EstadoPublicidad {
    /**
     * In the splash tests a loaded ad is LOADED, and it is CLOSED after being shown and closed. A
     * shown interstitial stays LOADED.
     */
    INIT, LOADED, SHOWED, OPENED, CLOSED, FAILED
}
