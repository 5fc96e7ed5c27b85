package com.brasario.px.mobile;

/**
 * Holds no properties yet; the client keeps one instance.
 */
final class DefaultProperties {
}
