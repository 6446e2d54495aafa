/* Stand-in for the Adobe player SDK's SeekEvent, written for this project; it renders nothing. */
package com.adobe.mediacore;

public class SeekEvent {
}
