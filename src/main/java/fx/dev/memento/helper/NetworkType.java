/*
 * Names the two kinds of network connection: WiFi and Mobile.
 */
package fx.dev.memento.helper;

public enum NetworkType {
    WiFi, Mobile
}
