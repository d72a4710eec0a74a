package houseads.mediation.sdk.core.common.util;

/**
 * Stand-in for the house-ads SDK's key decoder (ad service, not rebuilt). It decodes nothing: the
 * config page's address comes from the system property houseads.config.url, by default the
 * loopback stand-in server's.
 */
public class KeyDecoder {
    public KeyDecoder(String key) {
    }

    public String decode(String encoded) {
        return System.getProperty("houseads.config.url", "http://localhost:8765/config.html");
    }
}
