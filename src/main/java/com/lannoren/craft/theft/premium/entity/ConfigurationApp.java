package com.lannoren.craft.theft.premium.entity;

import java.util.List;

/**
 * The remote configuration, parsed by Gson from the JSON after the #WOLF# marker of the config
 * page. Splash ads are listed in ads and picked per level by adLevels; the other screens pick their
 * banner and interstitial ads by the screen's order.
 */
public class ConfigurationApp {
    /**
     * Gson fills these fields by name, so each field name must match its JSON key.
     */
    private List<Publicidad> ads;
    /**
     * Each inner array lists ad ids in the order to try. Ids with no matching ad are skipped, so
     * [9,1,2] over ads 1 and 2 yields two ads.
     */
    private int[][] adLevels;
    private List<Publicidad> bannerAds;
    private int[][] bannerOrders;
    private List<Publicidad> interstitialAds;
    private int[][] interstitialOrders;
    /**
     * A JSON null overwrites this default, which is why the getter checks again.
     */
    private String crossAppPackage = "";
    private String crossAppImage;
    private String downloadUrl;
    /**
     * This is 0 when the key is absent or the config is empty, and the button then reads "Download
     * (0 KB)".
     */
    private int downloadSizeKb;

    public List<Publicidad> getAds() {
        return ads;
    }

    public int[][] getAdLevels() {
        return adLevels;
    }

    public List<Publicidad> getBannerAds() {
        return bannerAds;
    }

    public int[][] getBannerOrders() {
        return bannerOrders;
    }

    public List<Publicidad> getInterstitialAds() {
        return interstitialAds;
    }

    public int[][] getInterstitialOrders() {
        return interstitialOrders;
    }

    /** Never null: no cross-app package is the empty string. */
    public String getCrossAppPackage() {
        return crossAppPackage == null ? "" : crossAppPackage;
    }

    public String getCrossAppImage() {
        return crossAppImage;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public int getDownloadSizeKb() {
        return downloadSizeKb;
    }
}
