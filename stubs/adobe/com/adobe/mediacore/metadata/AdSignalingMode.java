/* Stand-in for the Adobe player SDK's AdSignalingMode, written for this project; it renders nothing. */
package com.adobe.mediacore.metadata;

public enum AdSignalingMode {
    DEFAULT
}
