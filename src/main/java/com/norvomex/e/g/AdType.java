/*
 * Lists the ad formats; only REWARDED, which tags each selector event.
 */
package com.norvomex.e.g;

public enum AdType {
    REWARDED
}
