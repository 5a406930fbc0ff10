// Stand-in for Fyber Inneractive's VideoContentListener (not on Maven Central): VideoBridge calls
// none of its members.
package com.fyber.inneractive.sdk.external;

public interface VideoContentListener {
}
