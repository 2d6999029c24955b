/*
 * Stand-in for Flutter's PlatformViewRegistry: plugins register a factory per view type.
 */
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
